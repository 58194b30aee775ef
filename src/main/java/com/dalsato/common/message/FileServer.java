package com.dalsato.common.message;

/**
 * A file server as listed on chain; enable 0 leaves it out of the engine's list.
 */
public class FileServer {
	private String id;
	private String group;
	private String host;
	private int    port;
	private int    enable;

	public String getId() { return id;}
	public String getGroup() { return group;}
	public String getHost() { return host;}
	public int getPort() { return port;}
	public int getEnable() { return enable;}

	public void setId(String id) {this.id = id;}
	public void setGroup(String group) {this.group = group;}
	public void setHost(String host) {this.host = host;}
	public void setPort(int port) {this.port = port;}
	public void setEnable(int enable) {this.enable = enable;}
}
