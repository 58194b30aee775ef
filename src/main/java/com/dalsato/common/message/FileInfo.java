/*
 * Plain record of a stored file. fastjson names its JSON keys after the getters, so keys come out
 * as id, node_group, src_node, file_hash, updateTime and so on, and JSON kept or found under an id
 * must use those spellings.
 */
package com.dalsato.common.message;

/**
 * A stored file's record, kept on chain as JSON under its id.
 */
public class FileInfo {
	/**
	 * Keys the record: uploadFile fills it, and download and delete look the file up by it.
	 */
	private String id;
	private String container;
	private String node_group;
	private String src_node;
	private String filename;
	/**
	 * An int caps the size at 2,147,483,647 bytes.
	 */
	private int    size;
	private String file_hash;
	private int    updateTime;

	public String getId() { return id;}
	public String getContainer() { return container;}
	public String getNode_group() { return node_group;}
	public String getSrc_node() { return src_node;}
	public String getFilename() { return filename;}
	public int getSize() { return size;}
	public String getFile_hash() { return file_hash;}
	public int getUpdateTime() { return updateTime;}

	public void setId(String id) {this.id = id;}
	public void setContainer(String container) {this.container = container;}
	public void setNode_group(String node_group) {this.node_group = node_group;}
	public void setSrc_node(String src_node) {this.src_node = src_node;}
	public void setFilename(String filename) {this.filename = filename;}
	public void setSize(int size) {this.size = size;}
	public void setFile_hash(String file_hash) {this.file_hash = file_hash;}
	public void setUpdateTime(int updateTime) {this.updateTime = updateTime;}
}
