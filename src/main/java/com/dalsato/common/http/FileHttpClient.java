package com.dalsato.common.http;

import com.alibaba.fastjson.JSON;
import com.dalsato.common.message.CommonRespsoneJson;
import com.dalsato.common.message.FileInfo;
import com.dalsato.common.message.FileServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves files to and from a file server under /fs/v1/files/<id>. A request goes to the server it
 * is given; the host and port of init stand in for a server that names no host. Methods return
 * 0 on success and -1 on an HTTP status other than 200, a ret other than 0 or an I/O failure.
 */
public class FileHttpClient {
	private static final String FILES_PATH = "/fs/v1/files/";
	protected Logger logger = LoggerFactory.getLogger(this.getClass().getName());
	private String host;
	private int port;

	public void init(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	/**
	 * Posts the file's bytes as fileInfo's id and appends the MD5 that the server stored to
	 * remoteHash.
	 */
	public int upload(FileServer fileServer, FileInfo fileInfo, String file, StringBuffer remoteHash)
	{
		try {
			HttpURLConnection conn = open(fileServer, fileInfo.getId(), "POST");
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream())
			{
				Files.copy(Paths.get(file), out);
			}
			CommonRespsoneJson response = answer(conn);
			if (response == null || response.getData().getItems().isEmpty())
			{
				return -1;
			}
			remoteHash.append(response.getData().getItems().get(0));
			return 0;
		} catch (IOException e) {
			logger.error("upload {} fail: {}", file, e.getMessage());
			return -1;
		}
	}

	public int download(FileServer fileServer, String fileid, String storePath)
	{
		try {
			HttpURLConnection conn = open(fileServer, fileid, "GET");
			if (conn.getResponseCode() != 200)
			{
				logger.error("download {} answered {}", fileid, conn.getResponseCode());
				return -1;
			}
			try (InputStream in = conn.getInputStream())
			{
				Files.copy(in, Paths.get(storePath), StandardCopyOption.REPLACE_EXISTING);
			}
			return 0;
		} catch (IOException e) {
			logger.error("download {} fail: {}", fileid, e.getMessage());
			return -1;
		}
	}

	public int deleteFile(FileServer fileServer, String fileid)
	{
		try {
			return answer(open(fileServer, fileid, "DELETE")) == null ? -1 : 0;
		} catch (IOException e) {
			logger.error("delete {} fail: {}", fileid, e.getMessage());
			return -1;
		}
	}

	private HttpURLConnection open(FileServer fileServer, String fileid, String method) throws IOException
	{
		URL url = fileServer.getHost() == null ? new URL("http", host, port, FILES_PATH + fileid)
				: new URL("http", fileServer.getHost(), fileServer.getPort(), FILES_PATH + fileid);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		return conn;
	}

	/**
	 * The server's answer, or null when the status is not 200 or its ret is not 0.
	 */
	private CommonRespsoneJson answer(HttpURLConnection conn) throws IOException
	{
		if (conn.getResponseCode() != 200)
		{
			logger.error("{} {} answered {}", conn.getRequestMethod(), conn.getURL(), conn.getResponseCode());
			return null;
		}
		try (InputStream in = conn.getInputStream())
		{
			CommonRespsoneJson response = JSON.parseObject(in, CommonRespsoneJson.class);
			return response.getRet() == 0 ? response : null;
		}
	}
}
