/*
 * Serializable pair of a local file path and a cloud folder path. Being Serializable lets one
 * instance travel as an intent extra, as RayLib.controlUpload does.
 */
package com.talroro.raysdk.entity.bean;

import java.io.Serializable;

public class LocalCloudPath implements Serializable{
	//本地文件路径
	private String localPath;
	//云端文件夹路径
	private String cloudPath;
	public String getLocalPath() {
		return localPath;
	}
	public void setLocal(String filePath) {
		this.localPath = filePath;
	}
	public String getCloudPath() {
		return cloudPath;
	}
	public void setCloud(String folderPath) {
		this.cloudPath = folderPath;
	}
}
