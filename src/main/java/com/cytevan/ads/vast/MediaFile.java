package com.cytevan.ads.vast;

/**
 * Sizes, bitrates and dimensions are nullable, and null means the value was never set. The two
 * boolean flags always hold a value instead.
 */
public final class MediaFile {

	/**
	 * The URL for the MediaFile resource. 
	 */
	private String mediaUrl;
	/**
	 * The MIME type for the file container. 
	 *	Suggested values include the following:
	 *	video/x-flv for flash video
	 *	video/mp4
	 *	application/javascript for JavaScript MediaFiles.
	 */
	private String mimeType;
	/**
	 * Specifies the delivery method.
	 *	"streaming" - the flow is played as it is delivered
	 * 	"progressive" - the flow is downloaded, saved then played
	 */
	private String deliveryType;
	/**
	 * Specifies the codec used to encode the media file.
	 */
	private String codec;
	/**
	 * Specifies the interface-type for the media file, if required to render the MediaFile.
	 */
	private String apiFramework;
	/**
	 * Specifies the file size in bytes.
	 */
	private Long fileSize;
	/**
	 * Specifies in Kbps the bitrate of the edited version of the MediaFile in edited Linear ad executions.
	 */
	private Long bitrate;
	/**
	 * Specifies in Kbps the bitrate at which the original file was encoded, for comparison with the bitrate attribute. 
	 * Should honor any values for player volume adjustment or file resolution/size/quality limitation.
	 */
	private Long maxBitrate;
	/**
	 * Specifies in Kbps the minimum bitrate of a streaming MediaFile.
	 */
	private Long minBitrate;
	/**
	 * Specifies in pixels the displayed width of the MediaFile.
	 */
	private Integer width;
	/**
	 * Specifies in pixels the displayed height of the MediaFile.
	 */
	private Integer height;
	/**
	 * A boolean value indicating whether the video player is allowed to scale the video
	 * 			(changing its original height and/or width), if doing so will help the video fit better into the available player area.
	 *			true (default) - scalable
	 *			false - not scalable
	 */
	private boolean scalable;
	/**
	 * A boolean flag indicating whether the player must preserve this video's original aspect ratio when scaling the player. 
	 * The default value is true.
	 *
	 *	true (default) - maintain aspect ratio
	 *	false - leave aspect ratio unconstrained
	 */
	private boolean maintainAspectRatio;

	/**
	 * Both flags default to true, so an object whose setters are never called still reads as
	 * scalable and aspect-ratio preserving.
	 */
	public MediaFile() {
		// Default values
		scalable = true;
		maintainAspectRatio = true;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public String getApiFramework() {
		return apiFramework;
	}

	public String getDeliveryType() {
		return deliveryType;
	}

	public Integer getHeight() {
		return height;
	}

	public String getMimeType() {
		return mimeType;
	}

	public Long getMaxBitrate() {
		return maxBitrate;
	}

	public Long getBitrate() {
		return bitrate;
	}

	public String getCodec() {
		return codec;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public Integer getWidth() {
		return width;
	}

	public boolean isScalable() {
		return scalable;
	}

	public boolean isMaintainAspectRatio() {
		return maintainAspectRatio;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public void setApiFramework(String apiFramework) {
		this.apiFramework = apiFramework;
	}

	public void setDeliveryType(String deliveryType) {
		this.deliveryType = deliveryType;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * Null falls back to the default of true rather than leaving the flag unchanged. A call with
	 * null after an earlier false resets it to true.
	 */
	public void setMaintainAspectRatio(Boolean value) {
		this.maintainAspectRatio = value == null ? true : value.booleanValue();
	}

	public void setMinBitrate(Long minBitrate) {
		this.minBitrate = minBitrate;
	}

	public void setMaxBitrate(Long maxBitrate) {
		this.maxBitrate = maxBitrate;
	}

	/**
	 * The value is taken as Kbps without conversion, e.g. 1500 stands for 1.5 Mbit/s.
	 */
	public void setBitrate(Long bitrate) {
		this.bitrate = bitrate;
	}

	/**
	 * Same null rule as setMaintainAspectRatio: null means true, so only an explicit false turns
	 * scaling off.
	 */
	public void setScalable(Boolean value) {
		this.scalable = value == null ? true : value.booleanValue();
	}

	public void setCodec(String codec) {
		this.codec = codec;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}
	
	public void skipAttribute(String value) {
	}
}
