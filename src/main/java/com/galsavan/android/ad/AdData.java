/*
 * Holds the fields of one ad as mutable values behind package-private getters and setters, with no
 * checks or conversion. Most fields are strings; one is a Bitmap and four are string lists. init
 * resets the ad content fields to empty strings, sets AdImage to null and clears the lists. The
 * fields declared after Background keep their values across init and are null until set. Ad3dview
 * reads the shape, shape info, link, id, Iserial and logo name from it.
 */
package com.galsavan.android.ad;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class AdData {
	/**
	 * These are null until init or a setter runs; init sets every one of them to an empty string.
	 */
	private String
	PayType, AdType, AdShape, ShapeInfo, Link, Code, Id, Title, Description,
			Img, Market, Color, Iserial, RetCode, RetMsg, StrictLevel,
			SendInForm, Cycle, SwipeRatio,LandingEffect, WebviewZoom, UrlScheme, LogoImg;

	/**
	 * Null after init; only setAdImage puts a bitmap here.
	 */
	private Bitmap AdImage;
	/**
	 * Created with the object, so these lists start empty and not null.
	 */
	private List<String>ButtonOrder = new ArrayList<String>();
	private List<String>ButtonText = new ArrayList<String>();
	private List<String>ButtonTarget = new ArrayList<String>();
	private List<String>ButtonIcon = new ArrayList<String>();
	private String Background;
	/**
	 * Ssl and the fields below it are not touched by init, so they keep any earlier value across a
	 * reset.
	 */
	private String Ssl;

	private String ReportAck;
	private String AltCpcAd, AltCpmAd;

	private String Gender, Age, Model, Lang,
	ReuseSeq, RequestSeq, GpsInfo, Manufacturer, Network, RefreshPeriod, UniqCode;
	
	private String CheckNetOnloadModule, Load3dModule;

	/**
	 * Resets in place: the lists are cleared, not replaced, so any list a caller got from a getter
	 * or passed to a setter is emptied too.
	 */
	void init() {
		PayType = "";
		AdType = "";
		AdShape = "";
		ShapeInfo = "";
		Link = "";
		Code = "";
		Id = "";
		Title = "";
		Description = "";
		Img = "";
		Market = "";
		Color = "";
		Iserial = "";
		RetCode = "";
		RetMsg = "";
		StrictLevel = "";
		SendInForm = "";
		Cycle = "";
		SwipeRatio = "";
		LandingEffect = "";
		WebviewZoom = "";
		UrlScheme = "";
		LogoImg = "";
		AdImage = null;
		ButtonOrder.clear();
		ButtonText.clear();
		ButtonTarget.clear();
		ButtonIcon.clear();
		Background = "";
	}

	String getPayType() {
		return PayType;
	}

	void setPayType(String payType) {
		PayType = payType;
	}

	String getAdType() {
		return AdType;
	}

	void setAdType(String adType) {
		AdType = adType;
	}

	/**
	 * Ad3dview compares this with popup_3d, ignoring case, to choose between ShapeInfo and Link.
	 */
	String getAdShape() {
		return AdShape;
	}

	void setAdShape(String adShape) {
		AdShape = adShape;
	}

	String getShapeInfo() {
		return ShapeInfo;
	}

	void setShapeInfo(String shapeInfo) {
		ShapeInfo = shapeInfo;
	}

	String getLink() {
		return Link;
	}

	void setLink(String link) {
		Link = link;
	}

	String getCode() {
		return Code;
	}

	void setCode(String code) {
		Code = code;
	}

	/**
	 * Ad3dview sends this to the 3D contents as setAdCd.
	 */
	String getId() {
		return Id;
	}

	void setId(String id) {
		Id = id;
	}

	String getTitle() {
		return Title;
	}

	void setTitle(String title) {
		Title = title;
	}

	String getDescription() {
		return Description;
	}

	void setDescription(String description) {
		Description = description;
	}

	String getImg() {
		return Img;
	}

	void setImg(String img) {
		Img = img;
	}

	String getMarket() {
		return Market;
	}

	void setMarket(String market) {
		Market = market;
	}

	String getColor() {
		return Color;
	}

	void setColor(String color) {
		Color = color;
	}

	/**
	 * Ad3dview sends this to the 3D contents as setIserial.
	 */
	String getIserial() {
		return Iserial;
	}

	void setIserial(String iserial) {
		Iserial = iserial;
	}

	String getRetCode() {
		return RetCode;
	}

	void setRetCode(String retCode) {
		RetCode = retCode;
	}

	String getRetMsg() {
		return RetMsg;
	}

	void setRetMsg(String retMsg) {
		RetMsg = retMsg;
	}

	String getStrictLevel() {
		return StrictLevel;
	}

	void setStrictLevel(String strictLevel) {
		StrictLevel = strictLevel;
	}

	String getSendInForm() {
		return SendInForm;
	}

	void setSendInForm(String sendInForm) {
		SendInForm = sendInForm;
	}

	String getCycle() {
		return Cycle;
	}

	void setCycle(String cycle) {
		Cycle = cycle;
	}

	String getSwipeRatio() {
		return SwipeRatio;
	}

	void setSwipeRatio(String swipeRatio) {
		SwipeRatio = swipeRatio;
	}

	String getLandingEffect() {
		return LandingEffect;
	}

	void setLandingEffect(String landingEffect) {
		LandingEffect = landingEffect;
	}

	String getWebviewZoom() {
		return WebviewZoom;
	}

	void setWebviewZoom(String webviewZoom) {
		WebviewZoom = webviewZoom;
	}

	String getUrlScheme() {
		return UrlScheme;
	}

	void setUrlScheme(String urlScheme) {
		UrlScheme = urlScheme;
	}

	/**
	 * Ad3dview calls equals on this, so it must not be null when a 3D view loads; init makes it an
	 * empty string.
	 */
	String getLogoImg() {
		return LogoImg;
	}

	void setLogoImg(String logoImg) {
		LogoImg = logoImg;
	}

	Bitmap getAdImage() {
		return AdImage;
	}

	void setAdImage(Bitmap adImage) {
		AdImage = adImage;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes show up in this object.
	 */
	List<String> getButtonOrder() {
		return ButtonOrder;
	}

	/**
	 * Stores the given reference; passing null makes the getter return null and makes init throw.
	 */
	void setButtonOrder(List<String> buttonOrder) {
		ButtonOrder = buttonOrder;
	}

	List<String> getButtonText() {
		return ButtonText;
	}

	void setButtonText(List<String> buttonText) {
		ButtonText = buttonText;
	}

	List<String> getButtonTarget() {
		return ButtonTarget;
	}

	void setButtonTarget(List<String> buttonTarget) {
		ButtonTarget = buttonTarget;
	}

	List<String> getButtonIcon() {
		return ButtonIcon;
	}

	void setButtonIcon(List<String> buttonIcon) {
		ButtonIcon = buttonIcon;
	}

	String getBackground() {
		return Background;
	}

	void setBackground(String background) {
		Background = background;
	}

	/**
	 * Stays null until set, since neither the declaration nor init gives it a value.
	 */
	String getSsl() {
		return Ssl;
	}

	void setSsl(String ssl) {
		Ssl = ssl;
	}

	String getReportAck() {
		return ReportAck;
	}

	void setReportAck(String reportAck) {
		ReportAck = reportAck;
	}

	String getAltCpcAd() {
		return AltCpcAd;
	}

	void setAltCpcAd(String altCpcAd) {
		AltCpcAd = altCpcAd;
	}

	String getAltCpmAd() {
		return AltCpmAd;
	}

	void setAltCpmAd(String altCpmAd) {
		AltCpmAd = altCpmAd;
	}

	String getGender() {
		return Gender;
	}

	void setGender(String gender) {
		Gender = gender;
	}

	String getAge() {
		return Age;
	}

	void setAge(String age) {
		Age = age;
	}

	String getModel() {
		return Model;
	}

	void setModel(String model) {
		Model = model;
	}

	String getLang() {
		return Lang;
	}

	void setLang(String lang) {
		Lang = lang;
	}

	String getReuseSeq() {
		return ReuseSeq;
	}

	void setReuseSeq(String reuseSeq) {
		ReuseSeq = reuseSeq;
	}

	String getRequestSeq() {
		return RequestSeq;
	}

	void setRequestSeq(String requestSeq) {
		RequestSeq = requestSeq;
	}

	String getGpsInfo() {
		return GpsInfo;
	}

	void setGpsInfo(String gpsInfo) {
		GpsInfo = gpsInfo;
	}

	String getManufacturer() {
		return Manufacturer;
	}

	void setManufacturer(String manufacturer) {
		Manufacturer = manufacturer;
	}

	String getNetwork() {
		return Network;
	}

	void setNetwork(String network) {
		Network = network;
	}

	String getRefreshPeriod() {
		return RefreshPeriod;
	}

	void setRefreshPeriod(String refreshPeriod) {
		RefreshPeriod = refreshPeriod;
	}

	String getUniqCode() {
		return UniqCode;
	}

	void setUniqCode(String uniqCode) {
		UniqCode = uniqCode;
	}
	
	String getCheckNetOnloadModule() {
		return CheckNetOnloadModule;
	}

	void setCheckNetOnloadModule(String checkNetOnloadModule) {
		CheckNetOnloadModule = checkNetOnloadModule;
	}

	/**
	 * Like the other fields from Ssl on, this is not reset by init.
	 */
	String getLoad3dModule() {
		return Load3dModule;
	}

	void setLoad3dModule(String load3dModule) {
		Load3dModule = load3dModule;
	}
}
