/*
 * Serializable bundle of share texts, link and thumbnail that the share helper reads for each
 * platform.
 */
package com.ralnevio.lucky.shared;

import java.io.Serializable;

public class ShareInfo implements Serializable {

	private static final long serialVersionUID = -3350013503360973523L;
	/**
	 * Icon, title and description start as empty strings rather than null.
	 */
	public String shareIcon = "";
	public String shareTitle = "";
	public String shareDescription = "";
	public String shareUrl;
	public String shareThumbnail;
	public String appName;
	public String shareTitleTimeline;
	public String shareDescriptionTimeline;


    /**
     * Lists only title, description, URL and thumbnail; icon, app name and timeline texts are left
     * out.
     */
    @Override
	public String toString() {
		return "shareTitle  = " + shareTitle
			+ "   shareDescription  = " + shareDescription
			+ "   shareUrl  = " + shareUrl
			+ "      shareThumbnail  = " + shareThumbnail
			+  "   ";
	}
}
