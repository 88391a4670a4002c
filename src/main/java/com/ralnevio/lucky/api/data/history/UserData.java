/*
 * Serializable user record; the @Expose fields are the only ones Gson reads or writes when it is
 * configured to require that annotation.
 */
package com.ralnevio.lucky.api.data.history;

import com.ralnevio.lucky.api.data.ParticipationData;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class UserData implements Serializable {
	
	private static final long serialVersionUID = -1487000961735520827L;
	@Expose public String userid;
	@Expose public String headImgUrl;
	@Expose public String nickname;
	@Expose public int status;
	@Expose public int balance;
	@Expose public ParticipationData participation_records;
	
	public int id;
	public String username;
	public String localAvatar;
	public String password;
	public int allCount;
	public String fileName;
	
}
