/*
 * Client for a file store whose file records, server registry and COU/invoice ledger live in
 * contracts on a JSON-RPC node, with file bytes moved over HTTP by FileHttpClient. init must run
 * first: it picks a signing mode, resolves each contract address through the SystemProxy route
 * table and loads the server list. Every public operation then builds a fresh contract wrapper
 * through one of the create* factories and blocks on a Future. For a transaction, the first notify
 * event in the receipt decides success or failure. The fields host, port, the contract addresses,
 * credentials, use_transaction_type and fileServers are shared by all of them; locker guards the
 * init sequence and the list swap in listFileServersSync.
 */
package com.dalsato.common.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalsato.common.entity.COUconst;
import com.dalsato.common.entity.EngineResponse;
import com.dalsato.common.entity.InvoiceConst;
import com.dalsato.common.entity.QueryResultJson;
import com.dalsato.common.entity.RetEnum;
import com.dalsato.common.http.FileHttpClient;
import com.dalsato.common.message.FileInfo;
import com.dalsato.common.message.FileServer;
import com.dalsato.common.utils.DfsMD5;
import com.dalsato.common.utils.DfsMutexLock;
import com.dalsato.common.utils.DfsTimer;
import com.dalsato.common.web3j.COUManager;
import com.dalsato.common.web3j.FileInfoManager;
import com.dalsato.common.web3j.FileServerManager;
import com.dalsato.common.web3j.SystemProxy;
import com.dalsato.common.web3j.tx.DfsRawTransactionManager;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.juzix.web3j.NonceTransactionManager;
import org.juzix.web3j.protocol.CostomerWeb3j;
import org.juzix.web3j.protocol.CustomerWeb3jFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.WalletUtils;
import org.web3j.protocol.core.methods.response.EthAccounts;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.http.HttpService;
import org.web3j.protocol.parity.Parity;
import org.web3j.tx.ClientTransactionManager;
import org.web3j.tx.RawTransactionManager;

public class CommonEngine {

	/**
	 * Route names passed to SystemProxy.getRoute in init to obtain the contract addresses below.
	 */
	final static String fileContractName = "FileInfoManager";
	final static String fileServerName = "FileServerManager";
	final static String COUContractName = "COUManager";
	/**
	 * Contract addresses filled by init; getContractAddr leaves one as an empty string when its
	 * lookup fails, and init still completes.
	 */
	private String fileServerContract;
	private String fileInfoContract;
	private String COUContractAddr;
	private String systemProxyContract;
	/**
	 * Taken for the whole init sequence and, in listFileServersSync, only while fileServers is
	 * cleared and refilled.
	 */
	private DfsMutexLock locker;
	
	/**
	 * The node address used for both the HTTP file client and JSON-RPC; getCurrentFileServer also
	 * looks for a server at this address.
	 */
	protected String host;
	protected int port;
	
	/**
	 * Set only after contract lookup and list loading ran without a RuntimeException; the file and
	 * server methods check it, the COU methods do not.
	 */
	private boolean isInit = false;
	private String walletPassword;
	private String keyPath;
	/**
	 * Picks the transaction manager that the create* factories build when credentials are present;
	 * the wallet path of init sets WeiWanRawSigned, the node-account path sets NonSigned.
	 */
	private int use_transaction_type = UserTransactionType.NonSigned;
	private FileHttpClient httpClient;
	private String currentAccount;
	/**
	 * Null means transactions are sent from the node's first account through
	 * ClientTransactionManager instead of being signed locally.
	 */
	private Credentials credentials;
	/**
	 * The same gas price and limit are passed to every contract wrapper the factories load.
	 */
	private BigInteger gasPrice = new BigInteger("99999999999");
	private BigInteger gasLimited = new BigInteger("9999999999999");
	/**
	 * Enabled servers from the last successful listFileServersSync, shuffled, or a single
	 * host/port entry that init adds when that list is empty.
	 */
	private Vector<FileServer> fileServers = new Vector<FileServer>();
	protected Logger logger = LoggerFactory.getLogger(this.getClass().getName());
	private class UserTransactionType
	{
		public static final int NonSigned = 0;
		public static final int StandartRawSigned = 1;
		public static final int WeiWanRawSigned = 2;
	}
	
	/**
	 * Starting with null credentials makes every factory use node-held accounts until a wallet is
	 * loaded by init.
	 */
	public CommonEngine()
	{
        credentials = null;
        this.httpClient = new FileHttpClient();
        locker = new DfsMutexLock();
	}
    /**
     * Returns 0 on success and -1 if the keystore cannot be decrypted. A RuntimeException from the
     * contract lookups is rethrown after the lock is released. When the wallet file or password is
     * empty, the call goes to the node-account init instead. That variant returns 400 rather than
     * 0 when only the host/port fallback server is available.
     */
    public int init(String host, int port, 
    		String walletPasswd, String walletFile,String systemProContract)
    {
    	this.systemProxyContract = systemProContract;
    	walletPassword = walletPasswd;
    	keyPath = walletFile;
    	// This check runs before the lock is taken, because the fallback init takes the lock
    	// itself.
    	if(walletFile.isEmpty() || walletPasswd.isEmpty())
    	{
    		logger.error("walletfile or walletpasswd is empty.");
    		return init(host, port);
    	}
    	locker.lock();
        this.host = host;
        this.port = port;
        this.httpClient.init(host, port);
    	use_transaction_type = UserTransactionType.WeiWanRawSigned;
        
        try {
			// Decrypts the keystore at keyPath with the password; any failure returns -1, so
			// isInit keeps its earlier value.
			credentials = WalletUtils.loadCredentials(walletPassword, keyPath);
		} catch (Exception e) {
			logger.error("load credentials fail.",e.getMessage());
			locker.unlock();
			return -1;
		}
        
        // Order matters: getContractAddr needs systemProxyContract and credentials already set,
        // and listFileServersSync needs fileServerContract. The list call's own 400 result is
        // ignored; only an empty list is acted on below.
        try {
        	fileInfoContract = getContractAddr(fileContractName);
        	fileServerContract = getContractAddr(fileServerName);
        	COUContractAddr = getContractAddr(COUContractName);
        	this.listFileServersSync();
        } catch (RuntimeException e) {
        	locker.unlock();
        	throw e;
        }
       
    	isInit = true;
    	
		// Seeds a lone entry for the init node so that getCurrentFileServer and later calls have a
		// target even when the registry returned nothing usable.
		if(this.fileServers.isEmpty())
		{

			FileServer server = new FileServer();
			server.setPort(port);
			server.setHost(host);
			this.fileServers.add(server);
			
			locker.unlock();
			return 0;
		}
		else
		{
			locker.unlock();
			return 0;
		}
    }
    
    /**
     * Node-account variant: clears isInit first, so a RuntimeException below leaves the engine
     * uninitialised. Credentials are not cleared here, so values loaded by an earlier wallet init
     * stay in use under NonSigned.
     */
    private int init(String host, int port)
    {
    	locker.lock();
    	isInit = false;
    	use_transaction_type = UserTransactionType.NonSigned;
    	
        this.host = host;
        this.port = port;
        this.httpClient.init(host, port);
		Parity parity = createParity(host, port);
        try {
        	// eth_accounts on the init node; currentAccount becomes null if that request fails
        	// with an IOException.
        	currentAccount = this.getFirstInnerAccount(parity);
        	fileInfoContract = getContractAddr(fileContractName);
        	fileServerContract = getContractAddr(fileServerName);
        	COUContractAddr = getContractAddr(COUContractName);
        	this.listFileServersSync();
        } catch (RuntimeException e) {
        	locker.unlock();
        	throw e;
        }
       
    	isInit = true;
		
		if(this.fileServers.isEmpty())
		{
			FileServer server = new FileServer();
			server.setPort(port);
			server.setHost(host);
			this.fileServers.add(server);
			
			locker.unlock();
			return 400;
		}
		else
		{
			locker.unlock();
			return 0;
		}
    }
    
    /**
     * path[0] is the target folder and is joined by plain string concatenation, so it must end
     * with a separator. On success path[1] receives the full local path. The file record is read
     * from the chain, the name is checked to stay inside the folder, and then the bytes are
     * downloaded and their MD5 is compared with the hash stored on the chain.
     */
    public int downloadFile(String fileid, String[] path)
    {
        String storePath= path[0];	
        if(!isInit)
        {
        	logger.error( "fileserver not init, please init fileServer first. " );
    		return -1;
        } 		
        // The server that matches the init host and port, or a bare host/port entry; its address
        // is used for both the chain lookup and the download.
        FileServer fileServer = getCurrentFileServer();	
        FileInfoManager fileInfoManager = this.createFileInfoManager(fileServer);
    	Vector<FileInfo> fileinfos = new Vector<FileInfo>();
    	StringBuilder info = new StringBuilder(); 
    	int ret = this.findFileFromBlock(fileInfoManager , fileid, fileinfos, info);
    	if(0 != ret)
    	{
        	logger.error( "file not found. ", info);
    		return -1;
    	}
    	//2 下载文件
		String prefix = storePath;
		// Only the first record is used. Example: path[0]="/data/" and filename "a.txt" give
		// "/data/a.txt". A filename "../x" gives "/data/../x", whose canonical parent "/" is not
		// "/data", so the call returns -1.
		storePath = storePath+(fileinfos.elementAt(0)).getFilename();
		if(!isInStoreFolder(prefix, storePath))
		{
        	logger.error( "invalid file name: {}", (fileinfos.elementAt(0)).getFilename());
    		return -1;
		}
		if(0 != httpClient.download(fileServer, fileid, storePath))
		{
        	logger.error( "file download failed.");
    		return -1;
		}
		//3 文件下载后，验证文件正确性
		String strMd5 = DfsMD5.getMd5(storePath);
		if(!strMd5.equals(fileinfos.elementAt(0).getFile_hash()))
		{
        	logger.error( "file MD5 hash is not same.");
    		return -1;
		}
        // path[1] is written only on full success, so callers see its old value after any failure.
        path[1] = storePath;
		return 0;
		
    }
    
    /**
     * Steps: check that the file exists (406 if not), get an id from the contract, fill in
     * fileInfo, upload over HTTP, compare hashes, then record the JSON on the chain. Each failure
     * after the upload removes the stored copy before returning -1, so storage is not left holding
     * a file with no record on the chain.
     */
    public int uploadFile(FileInfo fileInfo, String file)
    {

    	FileServer fileServer = getCurrentFileServer();    	
    	if(!isInit || !checkFileServer(fileServer))
    	{
        	logger.error( "fileserver not init, please init fileServer first. ");
    		return -1;
    	}

    	//1 文件检查
    	File fileObj = new File(file);
    	if(!fileObj.exists())
    	{
    		logger.error( "file not exsit. ");
    		return 406;
    	}
    	String fName = file.trim();
    	// Example: "/tmp/dir/a.txt" yields "a.txt". With no separator, lastIndexOf returns -1 and
    	// the whole trimmed string becomes the name.
    	String fileName = fName.substring(fName.lastIndexOf(File.separatorChar) + 1);
        DfsTimer timer = new DfsTimer();
        timer.start();
        //2 获取唯一文件ID
    	String fileid = this.fetchFileId(fileServer, fileName);
        timer.stop();
        if(fileid.isEmpty())
        {
        	logger.error( "fetch file id failed. ");
        	return -1;
        }
    	//3 文件摘要信息准备
    	fileInfo.setId(fileid);
    	fileInfo.setContainer("files");
    	fileInfo.setNode_group(fileServer.getGroup());
    	fileInfo.setSrc_node(fileServer.getId());
    	fileInfo.setFilename(fileName);
    	// Size is cast to int and updateTime is whole seconds since the epoch.
    	fileInfo.setSize((int)fileObj.length());
        String fileHash = DfsMD5.getMd5(file);
        fileInfo.setFile_hash(fileHash);
        Calendar cal = Calendar.getInstance();
        fileInfo.setUpdateTime((int)(cal.getTimeInMillis()/1000));
        //4 文件上传
        StringBuffer strRemoteFileHash = new StringBuffer();
        timer.start();
        if(0 != this.httpClient.upload(fileServer, fileInfo, file, strRemoteFileHash))
        {
        	logger.error( "file upload failed. ",fileServer.getHost(),fileServer.getPort());
        	return -1;
        }
        timer.stop();
		//5 文件上传后，验证文件正确性
		if(!strRemoteFileHash.toString().equals(fileHash))
        {
        	// 如果md5不等，吧文件删除
        	this.httpClient.deleteFile(fileServer, fileInfo.getId());
        	return -1;
        }

		//6 存储文件关键信息
		FileInfoManager fileInfoManager = this.createFileInfoManager(fileServer);
		// The whole FileInfo, including id, hash and size, is stored on the chain as one JSON
		// string.
		Utf8String fileStr = new Utf8String(JSON.toJSONString(fileInfo));
        Future<TransactionReceipt> future = null;
    	TransactionReceipt receipt = null;
        timer.start();
        try
        {
        	future = fileInfoManager.insert(fileStr);
        	// A receipt not ready within 30 seconds throws TimeoutException, which the catch
        	// treats like any other failure.
        	receipt = future.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
        	logger.error( "upload transaction Exception !",e.getMessage());
        	// 如果上链失败，吧文件删除
        	this.httpClient.deleteFile(fileServer, fileInfo.getId());
        	return -1;
        }
        timer.stop();
    	List<FileInfoManager.NotifyEventResponse> events = fileInfoManager.getNotifyEvents(receipt);
    	if (events.isEmpty()) {
    		logger.error( "upload get event fail !" );
    		// Unlike the other failure branches, this path calls deleteFile, which also sends a
    		// chain deleteById transaction after the HTTP delete.
    		deleteFile(fileInfo.getId());
    		return -1;
        }
    	int errno = events.get(0)._errno.getValue().intValue();
    	if (errno != 0) {
    		logger.error( "upload fail !" , events.get(0)._info.getValue());
    		this.httpClient.deleteFile(fileServer, fileInfo.getId());
    		return -1;
    	}
    	//7 完毕
		return 0;
    }
    
	/**
	 * Deletes the stored bytes over HTTP first and the chain record second. If the transaction
	 * fails after the HTTP delete succeeded, the record stays on the chain while the file is gone,
	 * and -1 is returned.
	 */
	public int deleteFile(String fileid) {       	 
        FileServer fileServer = getCurrentFileServer();	    	
    	if(!isInit || !checkFileServer(fileServer))
    	{ 
    		logger.error( "fileserver not init, please init fileServer first. ");
    		return -1;
    	}
        FileInfoManager fileInfoManager = this.createFileInfoManager(fileServer);

        //1 删除物理存储的文件
        if(0 != this.httpClient.deleteFile(fileServer, fileid))
        {
        	logger.error( "delete file failed, fileid: ", fileid);
        	return -1;
        }

        //2 删除链上的文件信息
        Utf8String fileidStr = new Utf8String(fileid);
        Future<TransactionReceipt> receiptFuture = null;
        TransactionReceipt receipt = null;
        try {
        	receiptFuture = fileInfoManager.deleteById(fileidStr);
            receipt = receiptFuture.get(30,TimeUnit.SECONDS);
        } catch (Exception e) {
        	logger.error( "delete file failed: ", e.getMessage());
        	return -1;
        }
        List<FileInfoManager.NotifyEventResponse> events
        				= fileInfoManager.getNotifyEvents(receipt);
        // Success requires at least one event and an errno of 0 in the first one.
        if(events.size() > 0)
        {
        	if(events.get(0)._errno.getValue().intValue() != 0)
        	{
        		logger.error( "delete file fail !" , events.get(0)._info.getValue());
        		return -1;
        	}
        }
        else {
        	logger.error( "delete file get event fail !");
        	return -1;
        }     
        return 0;
	}
	
	/**
	 * Removes a server from the registry contract: returns -1 when not initialised and 406 for an
	 * empty id. fileServers is left untouched; only listFileServersSync refreshes it.
	 */
	public int deleteServer(String serverid) {
    	if(!isInit)
    	{
    		return -1;
    	}
    	if(serverid.isEmpty())
    	{
    		return 406;
    	}
		FileServerManager fileServerManager = createFileServerManager(getCurrentFileServer());
		Future<TransactionReceipt> future = null;
	    TransactionReceipt receipt = null;
	    try
	    {
	    	future = fileServerManager.deleteById(new Utf8String(serverid));
	    	receipt = future.get(30,TimeUnit.SECONDS);
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    	return -1;
	    }
	    
	    List<FileServerManager.NotifyEventResponse> events = 
	    				fileServerManager.getNotifyEvents(receipt);
	    if(events.isEmpty()) {
	        return -1;
	    }
	    
	    int errno = events.get(0)._errno.getValue().intValue();
	    if (errno != 0) {
	        return -1;
	    }
	    return 0;
	}
	
	/**
	 * Registers newServer as JSON in the registry contract. Returns 406 for an empty id, 30 when
	 * the transaction throws or times out, and 400 when no event comes back or errno is not 0.
	 * errorInfo is emptied first.
	 */
	public int addServerSync(FileServer newServer,StringBuffer errorInfo) {
		errorInfo.delete(0, errorInfo.length());
	    if (!isInit) { 
	    	logger.error( "fileserver not init, please init fileServer first. " );
	        return -1;
	    }
	    if(newServer.getId().isEmpty()){
	    	logger.error("serverid is null. ");
	    	return 406;
	    }
	    FileServerManager fileServerManager = createFileServerManager(getCurrentFileServer());
	    String serverInfo = JSON.toJSONString(newServer);
	    Future<TransactionReceipt> futureReceipt;
	    TransactionReceipt receipt = null;
	    try {
	        futureReceipt = fileServerManager.insert(new Utf8String(serverInfo));
	        receipt = futureReceipt.get(30, TimeUnit.SECONDS);
	    } catch (Exception e) {
	    	logger.error( "add fileserver exception.",e.getMessage() );
	    	return 30;
	    }

	    List<FileServerManager.NotifyEventResponse> events = fileServerManager.getNotifyEvents(receipt);
	    if(events.isEmpty()) {
	    	logger.error( "add server timeout, no event back" );
	    	return 400;
	    }
	    int errno = events.get(0)._errno.getValue().intValue();
	    if (errno != 0) {
	    	logger.error( "add server fail !" , events.get(0)._info.getValue());            
	    	return 400;
	    }
	    return 0;
	}
	
	
	/**
	 * Appending "x" turns the prefix into a file path whose parent is the folder itself, whether
	 * or not the prefix ends with a separator: "/data/" becomes "/data/x", whose parent is
	 * "/data". The target's canonical parent must equal that folder, so names with ".." or with
	 * subfolders ("sub/a.txt" gives "/data/sub") are rejected. An IOException also counts as
	 * outside.
	 */
	private boolean isInStoreFolder(String prefix, String storePath)
	{
		try {
			File folder = new File(prefix + "x").getCanonicalFile().getParentFile();
			File target = new File(storePath).getCanonicalFile();
			return folder != null && folder.equals(target.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Fills fileinfos with every item of the query result and clears info first. Returns 408 when
	 * the call fails and 404 when ret is not success or no items come back.
	 */
	private int findFileFromBlock(FileInfoManager fileInfoManager 
			, String fileid , Vector<FileInfo> fileinfos, StringBuilder info)
	{
		info.delete(0, info.length());
		Future<Utf8String> result = fileInfoManager.find(new Utf8String(fileid));
		Utf8String fileInfo = null;
		try {
			// Waits with no timeout, so an unresponsive node blocks the download until the Future
			// completes.
			fileInfo = result.get();
		} catch (Exception e) {
			e.printStackTrace();
			info.append("god exception: " + e.getMessage());
			return 408;
		}	
        String strFileInfo = fileInfo.getValue();
	
        QueryResultJson objQueryResult = 
        		JSON.parseObject(strFileInfo, QueryResultJson.class);

        if (objQueryResult.getRet() != RetEnum.RET_SUCCESS.getCode()
        		|| objQueryResult.getData().getItems().length < 1) {
        	info.append("find fileinfo failed");
            return 404;
        }
        
        for (JSONObject item : objQueryResult.getData().getItems()) {
        	FileInfo objFileInfo = JSON.toJavaObject(item, FileInfo.class);
        	fileinfos.addElement(objFileInfo);        	
        }        
		
		return 0;
	}

	/**
	 * Asks FileInfoManager.generateFileID for an id built from a seed, the server's group and id,
	 * and the filename. The seed is current milliseconds followed by a random int below
	 * 1000000000, so 1000 ms and 42 give "100042". Returns "" on failure.
	 */
	private String fetchFileId(FileServer fileServer, String filename) {
        FileInfoManager fileInfoManager = this.createFileInfoManager(fileServer);
		Random random = new Random();
		Calendar cal = Calendar.getInstance();
		String randomString = cal.getTimeInMillis() + "" + random.nextInt(1000000000);
		
		Future<Utf8String> futureStr 
					= fileInfoManager.generateFileID(new Utf8String(randomString),
							new Utf8String(fileServer.getGroup()), 
							new Utf8String(fileServer.getId()), 
							new Utf8String(filename));
		Utf8String strFileId = null;
		try {
			strFileId = futureStr.get();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		String fileid = strFileId.getValue();
		return fileid;		
	}


	// add set center quota for fileserver, return error information
	public EngineResponse bcosCOUSetCenterQuota(String fibln,String cbln,String setCQTimeHash,String oldAmount,String newAmount)
	{
			COUManager couManager = createCOUManager(getCurrentFileServer());		
			Uint256 oldCQValue = new Uint256(new BigInteger(oldAmount));
			Uint256 newCQValue = new Uint256(new BigInteger(newAmount));
	
			Future<TransactionReceipt> futureReceipt;
			TransactionReceipt receipt = null;
			EngineResponse engineRes = new EngineResponse();
			try {				
				futureReceipt = couManager.BcosCOUSetCenterQuota(new Utf8String(fibln),new Utf8String(cbln),new Utf8String(setCQTimeHash),oldCQValue,newCQValue);	
				receipt = futureReceipt.get(30,TimeUnit.SECONDS);
			} catch (Exception e) {
				logger.error("set center quota COU fail.",e);
				engineRes.setCode(COUconst.COU_CODE_UNKNOWN);
				engineRes.setMsg("set center quota COU fail");
				return engineRes;
			}
	
			List<COUManager.NotifyEventResponse> events = couManager.getNotifyEvents(receipt);
			if (events.isEmpty()) {
				logger.error("set center quota COU timeout, no event back.");
				engineRes.setCode(COUconst.COU_CODE_UNKNOWN);
				engineRes.setMsg("set center quota COU timeout, no event back");
				return engineRes;
			}
			int errno = events.get(0)._errno.getValue().intValue();
			if (0 != errno) {
				logger.error("center set quota contract fail ! Contract returns: " + events.get(0)._info.getValue());
				engineRes.setCode(COUconst.COU_CODE_FAILURE);
				engineRes.setMsg(events.get(0)._info.getValue());
				return engineRes;
			}
	
			engineRes.setCode(COUconst.COU_CODE_OK);
			engineRes.setMsg(events.get(0)._info.getValue());
			return engineRes;
	}


	// add center issued for fileserver, return error information
	public EngineResponse bcosCOUAddCenterIssued(String fibln,String cbln,String amount)
	{
			COUManager couManager = createCOUManager(getCurrentFileServer());		
			// Same parsing and outcome mapping as bcosCOUSetCenterQuota, with a single amount.
			Uint256 CQValue = new Uint256(new BigInteger(amount));
			Future<TransactionReceipt> futureReceipt;
			TransactionReceipt receipt = null;
			EngineResponse engineRes = new EngineResponse();
			try {				
				futureReceipt = couManager.BcosCOUAddCenterIssued(new Utf8String(fibln),new Utf8String(cbln),CQValue);
				receipt = futureReceipt.get(30,TimeUnit.SECONDS);
			} catch (Exception e) {
				logger.error("add center issued COU fail.",e);
				engineRes.setCode(COUconst.COU_CODE_UNKNOWN);
				engineRes.setMsg("add center issued COU fail");
				return engineRes;
			}
			List<COUManager.NotifyEventResponse> events = couManager.getNotifyEvents(receipt);
			if (events.isEmpty()) {
				logger.error("add center issued COU timeout, no event back.");
				engineRes.setCode(COUconst.COU_CODE_UNKNOWN);
				engineRes.setMsg("add center issued COU timeout, no event back");
				return engineRes;
			}
			int errno = events.get(0)._errno.getValue().intValue();
			if (0 != errno) {
				logger.error("add center issued COU fail ! Contract returns: " + events.get(0)._info.getValue());
				engineRes.setCode(COUconst.COU_CODE_FAILURE);
				engineRes.setMsg(events.get(0)._info.getValue());
				return engineRes;
			}
	
			engineRes.setCode(COUconst.COU_CODE_OK);
			engineRes.setMsg(events.get(0)._info.getValue());
			return engineRes;
	}
	
	// add center paid for fileserver, return error information
	public EngineResponse bcosCOUAddCenterPaid(String fibln,String cbln,String amount)
	{
		COUManager couManager = createCOUManager(getCurrentFileServer());		
		// A non-numeric amount throws NumberFormatException here, outside the try.
		Uint256 CQValue = new Uint256(new BigInteger(amount));
		Future<TransactionReceipt> futureReceipt;
		TransactionReceipt receipt = null;
		EngineResponse engineRes = new EngineResponse();
		try {				
			futureReceipt = couManager.BcosCOUAddCenterPaid(new Utf8String(fibln),new Utf8String(cbln),CQValue);
			// This call waits up to 300 seconds for its receipt, ten times longer than the other
			// transactions.
			receipt = futureReceipt.get(300,TimeUnit.SECONDS);
		} catch (Exception e) {
			logger.error("add center paid COU fail.",e);
			engineRes.setCode(COUconst.COU_CODE_UNKNOWN);
			engineRes.setMsg("add center paid COU fail");
			return engineRes;
		}
		
		List<COUManager.NotifyEventResponse> events = couManager.getNotifyEvents(receipt);
		if (events.isEmpty()) {
			logger.error("add center paid COU timeout, no event back.");
			engineRes.setCode(COUconst.COU_CODE_UNKNOWN);
			engineRes.setMsg("add center paid COU timeout, no event back");
			return engineRes;
		}
		int errno = events.get(0)._errno.getValue().intValue();
		if (0 != errno) {
			logger.error("add center paid COU fail ! Contract returns: " + events.get(0)._info.getValue());
			engineRes.setCode(COUconst.COU_CODE_FAILURE);
			engineRes.setMsg(events.get(0)._info.getValue());
			return engineRes;
		}

		engineRes.setCode(COUconst.COU_CODE_OK);
		engineRes.setMsg(events.get(0)._info.getValue());
		return engineRes;
	}

	// get COU amount, return -1 on failure
	public int bcosQueryCOUAmount(String COUHash)
	{
			COUManager couManager = createCOUManager(getCurrentFileServer());		
	
			Future<Uint256> futureStr = couManager.BcosQueryCOUAmout(new Utf8String(COUHash));
			int fetchValue = 0;
	
			try {
				Uint256 ret = futureStr.get();
				
				fetchValue = ret.getValue().intValue();
			} catch (Exception e) {
				logger.error("get COU amount fail."+COUHash, e);
				return COUconst.COU_ERROR_BAD;
			}
	
			return fetchValue;
	}

	// get COU owner, return owner id
	public String bcosQueryCOUOwner(String COUHash)
	{
			COUManager couManager = createCOUManager(getCurrentFileServer());		
	
			Future<Utf8String> futureStr = couManager.BcosQueryCOUOwner(new Utf8String(COUHash));
			String owner = "";
	
			try {
				Utf8String ret = futureStr.get();
				
				owner = ret.getValue();
			} catch (Exception e) {
				logger.error("get COU owner fail."+COUHash, e);
				return "";
			}
	
			return owner;
	}

	// get CQ information ,return CQ info
	public String bcosQueryCQInfo(String fibln,String cbln)
	{
			COUManager couManager = createCOUManager(getCurrentFileServer());
	
			Future<Utf8String> futureStr = couManager.BcosQueryCQInfo(new Utf8String(fibln), new Utf8String(cbln));
			String CQInfo = "";
	
			try {
				Utf8String ret = futureStr.get();
				
				CQInfo = ret.getValue();
			} catch (Exception e) {
				logger.error("get CQ info fail.",e);
				return "";
			}
	
			return CQInfo;
	}
	
	
	// pay invoice by COU ID for fileserver, return error information
	public EngineResponse bcosPayIvByC(String COUHash,String ivHash,String fibln,String from,String to)
	{
			COUManager couManager = createCOUManager(getCurrentFileServer());		

			Future<TransactionReceipt> futureReceipt = null;
			TransactionReceipt receipt = null;
			EngineResponse engineRes = new EngineResponse();
			try {				
				futureReceipt = couManager.BcosPayIvByC(new Utf8String(COUHash),new Utf8String(ivHash),
								new Utf8String(fibln),new Utf8String(from),new Utf8String(to));
				receipt = futureReceipt.get(30,TimeUnit.SECONDS);
			} catch (Exception e) {
				logger.error(" center transfer COU fail.",e);
				engineRes.setCode(COUconst.COU_CODE_UNKNOWN);
				engineRes.setMsg("center transfer COU fail");
				return engineRes;
			}

			
			List<COUManager.NotifyEventResponse> events = couManager.getNotifyEvents(receipt);
			if (events.isEmpty()) {
				logger.error("center transfer COU timeout, no event back");
				engineRes.setCode(COUconst.COU_CODE_UNKNOWN);
				engineRes.setMsg("center transfer COU timeout, no event back");
				return engineRes;
			}
			int errno = events.get(0)._errno.getValue().intValue();
			if (0 != errno) {
				logger.error("center transfer COU contract fail ! Contract returns: " + events.get(0)._info.getValue());
				engineRes.setCode(COUconst.COU_CODE_FAILURE);
				engineRes.setMsg(events.get(0)._info.getValue());
				return engineRes;
			}

			engineRes.setCode(COUconst.COU_CODE_OK);
			engineRes.setMsg(events.get(0)._info.getValue());
			return engineRes;
	}


	// pay invoice by SN for fileserver, return error information
	public EngineResponse bcosPayIvBySn(String COUList,String ivHash,String from,String to)
	{
			COUManager couManager = createCOUManager(getCurrentFileServer());		

			Future<TransactionReceipt> futureReceipt = null;
			TransactionReceipt receipt = null;
			EngineResponse engineRes = new EngineResponse();
			try {				
				futureReceipt = couManager.BcosPayIvBySn(new Utf8String(COUList),new Utf8String(ivHash),
								new Utf8String(from),new Utf8String(to));
				receipt = futureReceipt.get(30,TimeUnit.SECONDS);
			} catch (Exception e) {
				logger.error("SN transfer COU fail.",e);
				engineRes.setCode(COUconst.COU_CODE_UNKNOWN);
				engineRes.setMsg("SN transfer COU fail");
				return engineRes;
			}
			
			List<COUManager.NotifyEventResponse> events = couManager.getNotifyEvents(receipt);
			if (events.isEmpty()) {
				logger.error("SN transfer COU timeout, no event back");
				engineRes.setCode(COUconst.COU_CODE_UNKNOWN);
				engineRes.setMsg("SN transfer COU timeout, no event back");
				return engineRes;
			}
			int errno = events.get(0)._errno.getValue().intValue();
			if (0 != errno) {
				logger.error("SN transfer COU contract fail ! Contract returns: " + events.get(0)._info.getValue());
				engineRes.setCode(COUconst.COU_CODE_FAILURE);
				engineRes.setMsg(events.get(0)._info.getValue());
				return engineRes;
			}

			engineRes.setCode(COUconst.COU_CODE_OK);
			engineRes.setMsg(events.get(0)._info.getValue());
			return engineRes;
	}






	// dfc COU for fileserver, return error information
	public EngineResponse bcosDFC(String COUList)
	{
			COUManager couManager = createCOUManager(getCurrentFileServer());		

			Future<TransactionReceipt> futureReceipt = null;
			TransactionReceipt receipt = null;
			EngineResponse engineRes = new EngineResponse();
			try {				
				futureReceipt = couManager.BcosDFCBySn(new Utf8String(COUList));
				receipt = futureReceipt.get(30,TimeUnit.SECONDS);
			} catch (Exception e) {
				logger.error("SN COU Dfc fail.",e);
				engineRes.setCode(COUconst.COU_CODE_UNKNOWN);
				engineRes.setMsg("SN COU Dfc fail");
				return engineRes;
			}			
			
			List<COUManager.NotifyEventResponse> events = couManager.getNotifyEvents(receipt);
			if (events.isEmpty()) {
				logger.error("SN COU Dfc timeout, no event back");
				engineRes.setCode(COUconst.COU_CODE_UNKNOWN);
				engineRes.setMsg("SN COU Dfc timeout, no event back");
				return engineRes;
			}
			int errno = events.get(0)._errno.getValue().intValue();
			if (0 != errno) {
				logger.error("SN COU Dfc fail ! Contract returns: " + events.get(0)._info.getValue());
				engineRes.setCode(COUconst.COU_CODE_FAILURE);
				engineRes.setMsg(events.get(0)._info.getValue());
				return engineRes;
			}

			engineRes.setCode(COUconst.COU_CODE_OK);
			engineRes.setMsg(events.get(0)._info.getValue());
			return engineRes;
	}








	// cmd COU for fileserver, return error information
	public EngineResponse bcosCMD(String COUList)
	{
			COUManager couManager = createCOUManager(getCurrentFileServer());		

			Future<TransactionReceipt> futureReceipt = null;
			TransactionReceipt receipt = null;
			EngineResponse engineRes = new EngineResponse();
			try {				
				futureReceipt = couManager.BcosCMDBySn(new Utf8String(COUList));
				receipt = futureReceipt.get(30,TimeUnit.SECONDS);
			} catch (Exception e) {
				logger.error("SN COU CMD fail.",e);
				engineRes.setCode(COUconst.COU_CODE_UNKNOWN);
				engineRes.setMsg("SN COU CMD fail");
				return engineRes;
			}			
			
			List<COUManager.NotifyEventResponse> events = couManager.getNotifyEvents(receipt);
			if (events.isEmpty()) {
				logger.error("SN COU CMD timeout, no event back");
				engineRes.setCode(COUconst.COU_CODE_UNKNOWN);
				engineRes.setMsg("SN COU CMD timeout, no event back");
				return engineRes;
			}
			int errno = events.get(0)._errno.getValue().intValue();
			if (0 != errno) {
				logger.error("SN COU CMD fail ! Contract returns: " + events.get(0)._info.getValue());
				engineRes.setCode(COUconst.COU_CODE_FAILURE);
				engineRes.setMsg(events.get(0)._info.getValue());
				return engineRes;
			}

			engineRes.setCode(COUconst.COU_CODE_OK);
			engineRes.setMsg(events.get(0)._info.getValue());
			return engineRes;
	}









	// query invoice status, return -1 on failure
	public int bcosQueryInvoiceSts(String ivHash)
	{
		COUManager couManager = createCOUManager(getCurrentFileServer());

		Future<Uint256> futureStr = couManager.BcosQueryInvSts(new Utf8String(ivHash));
		
		int status = InvoiceConst.INV_ERROR_BAD;

		try {
			Uint256 ret = futureStr.get();

			status = ret.getValue().intValue();
		} catch (Exception e) {
			logger.error("get invoice status fail."+ivHash,e);
			return InvoiceConst.INV_ERROR_BAD;
		}
		return status;
	}




	/**
	 * Reads the route table through SystemProxy.getRoute and casts its first element to Address.
	 * Any exception, including an empty result or a different type, is logged and turns into "".
	 */
	private String getContractAddr(String contractName)
	{
		SystemProxy systemProxy = createSystemProxy(getCurrentFileServer());
		
		Future<List<Type>> futureStr 
					= systemProxy.getRoute(new Utf8String(contractName));
		String strAddr =null ;
		try {
			List<Type> result = futureStr.get();
			Address address = (Address) result.get(0);
			strAddr = address.toString() ;
		} catch (Exception e) {
			logger.error("get contract addr fail.",contractName,e.getMessage());
			return "";
		}
		return strAddr;		
	}
	

	/**
	 * Reloads the server list from FileServerManager.listAll on the init host and port. It returns
	 * 400 on an interrupted or failed call, on a ret other than 0 or 200, or on an empty list. In
	 * those cases the current list is kept.
	 */
	public int listFileServersSync()
	{
		// Builds a host/port-only server so that the registry query always goes to the init node,
		// whatever fileServers currently holds.
		FileServer fileServer = new FileServer();
		fileServer.setHost(host);
		fileServer.setPort(port);
		FileServerManager fileServerManager = 
		createFileServerManager(fileServer);
		Future<Utf8String> futureStr = fileServerManager.listAll();
		Utf8String strUtf8Json = null;
		try {
			strUtf8Json = futureStr.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return 400;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return 400;
		}
		String strjson = strUtf8Json.getValue();
		QueryResultJson objQueryJson = JSON.parseObject(strjson, QueryResultJson.class);
		if((objQueryJson.getRet() != RetEnum.RET_SUCCESS.getCode()
				&& objQueryJson.getRet() != 200) ) {
        	return 400;
        }
		// Parsed into a local vector first, so that fileServers is only replaced once the whole
		// result has parsed.
		Vector<FileServer> vecServers = new Vector<FileServer>();

        for (JSONObject object : objQueryJson.getData().getItems()) {
        	FileServer server = 
        			JSON.toJavaObject(object, FileServer.class);
        	vecServers.add(server);
        }
        if(vecServers.isEmpty())
        {
        	return 400;
        }
        
        if (!vecServers.isEmpty()) {
            this.shuffleServers(vecServers);
        }
        
        locker.lock();
        this.fileServers.clear();
        for(FileServer server :vecServers)
        {
        	// Only servers with a nonzero enable flag are kept; if every listed server is
        	// disabled, the list becomes empty yet 0 is returned.
        	if(server.getEnable() != 0) {
        		this.fileServers.addElement(server);
        	}
        }
        locker.unlock();
        return 0;
	}
	
    /**
     * Seeded with the current second, so two calls within the same second on the same input order
     * produce the same permutation.
     */
    private void shuffleServers(Vector<FileServer> vecServers) {
        Random random = new Random();
        Calendar calendar = Calendar.getInstance();
        random.setSeed(calendar.getTimeInMillis() / 1000);
        Collections.shuffle(vecServers, random);
    }
	
    private Parity createParity(String host, int port) {
        String uri = "http://";      
        uri += host;
        uri += ":";
        uri += port;
        Parity parity = Parity.build(new HttpService(uri));
        return parity;
    }
    
    private Parity createParity(FileServer fileServer) {
        return createParity(fileServer.getHost(), fileServer.getPort());
    }

    /**
     * Accepted only with a non-empty host, a port above 0, and an id and group that are both
     * non-null and non-empty.
     */
    private boolean checkFileServer(FileServer fileServer)
    {     
    	if(fileServer.getHost().isEmpty()
    			|| fileServer.getPort()<=0
    			|| !isServerParamValid(fileServer) )
        {
        	return false;
        }
        return true;
    }
    
    private boolean isServerParamValid(FileServer fileServer) {
        if(fileServer.getId() == null
                || fileServer.getGroup() == null)
        {
        	return false;
        }
        	
        if(fileServer.getId().isEmpty()
                || fileServer.getGroup().isEmpty())
    	{
        	return false;
    	}
        return true;
    } 
    
	/**
	 * Returns null on an IOException. A node that reports no accounts makes get(0) throw
	 * IndexOutOfBoundsException.
	 */
	private String getFirstInnerAccount(Parity parity) {
		EthAccounts accounts = null;
		try {
			accounts = parity.ethAccounts().send();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
        return accounts.getAccounts().get(0);
	}
	

	/**
	 * Every call builds a new Parity client for the given server. Without credentials it re-reads
	 * the node's first account, overwrites currentAccount and sends through the node. With
	 * credentials it picks RawTransactionManager, DfsRawTransactionManager or, in any other mode,
	 * NonceTransactionManager. The last one talks to the init host and port rather than to
	 * fileServer.
	 */
	private COUManager createCOUManager(FileServer fileServer) 
	{
        Parity parity = createParity(fileServer);
        
        String addr = COUContractAddr;        
        if(credentials == null)
        {
        	currentAccount = this.getFirstInnerAccount(parity);
        	return COUManager.load(addr, parity,
                    new ClientTransactionManager(parity, currentAccount),
                    gasPrice, gasLimited);
        }
        else {
        	if(use_transaction_type == UserTransactionType.StandartRawSigned)
        	{
                return COUManager.load(addr, parity,
                		new RawTransactionManager(parity,credentials,300,100),
                        gasPrice, gasLimited);
        	}
        	else if(use_transaction_type == UserTransactionType.WeiWanRawSigned)
        	{
                return COUManager.load(addr, parity,
                		new DfsRawTransactionManager(parity,credentials,300,100),
                        gasPrice, gasLimited);
        	}
        	else
        	{
        		String uri = "http://";      
                uri += host;
                uri += ":";
                uri += port;
                HttpService httpService = new HttpService(uri);
                CostomerWeb3j web3jExt = CustomerWeb3jFactory.buildweb3j(httpService);
				return COUManager.load(addr, parity,
				        new NonceTransactionManager(web3jExt, credentials, 300, 100),
				        gasPrice, gasLimited);
        	}
        }
    }

	/**
	 * Same manager selection as createCOUManager, bound to systemProxyContract; init uses it
	 * before any other contract address is known.
	 */
	private SystemProxy createSystemProxy(FileServer fileServer) 
	{
        Parity parity = createParity(fileServer);
        
        String addr = systemProxyContract;        
        if(credentials == null)
        {
        	currentAccount = this.getFirstInnerAccount(parity);
        	return SystemProxy.load(addr, parity,
                    new ClientTransactionManager(parity, currentAccount),
                    gasPrice, gasLimited);
        }
        else {
        	if(use_transaction_type == UserTransactionType.StandartRawSigned)
        	{
                return SystemProxy.load(addr, parity,
                		new RawTransactionManager(parity,credentials,300,100),
                        gasPrice, gasLimited);
        	}
        	else if(use_transaction_type == UserTransactionType.WeiWanRawSigned)
        	{
                return SystemProxy.load(addr, parity,
                		new DfsRawTransactionManager(parity,credentials,300,100),
                        gasPrice, gasLimited);
        	}
        	else
        	{
        		String uri = "http://";      
                uri += host;
                uri += ":";
                uri += port;
                HttpService httpService = new HttpService(uri);
                CostomerWeb3j web3jExt = CustomerWeb3jFactory.buildweb3j(httpService);
				return SystemProxy.load(addr, parity,
				        new NonceTransactionManager(web3jExt, credentials, 300, 100),
				        gasPrice, gasLimited);
        	}
        }
    }
    
    /**
     * Same manager selection as createCOUManager, bound to fileInfoContract.
     */
    private FileInfoManager createFileInfoManager(FileServer fileServer) 
    {
        Parity parity = createParity(fileServer);
        
        String addr = fileInfoContract;        
        
        if(credentials == null)
        {
        	currentAccount = this.getFirstInnerAccount(parity);
        	return FileInfoManager.load(addr, parity,
                    new ClientTransactionManager(parity, currentAccount),
                    gasPrice, gasLimited);
        }
        else {
        	if(use_transaction_type == UserTransactionType.StandartRawSigned)
        	{
                return FileInfoManager.load(addr, parity,
                		new RawTransactionManager(parity,credentials,300,100),
                        gasPrice, gasLimited);
        	}
        	else if(use_transaction_type == UserTransactionType.WeiWanRawSigned)
        	{
                return FileInfoManager.load(addr, parity,
                		new DfsRawTransactionManager(parity,credentials,300,100),
                        gasPrice, gasLimited);
        	}
        	else
        	{
        		String uri = "http://";      
                uri += host;
                uri += ":";
                uri += port;
                HttpService httpService = new HttpService(uri);
                CostomerWeb3j web3jExt = CustomerWeb3jFactory.buildweb3j(httpService);
				return FileInfoManager.load(addr, parity,
				        new NonceTransactionManager(web3jExt, credentials, 300, 100),
				        gasPrice, gasLimited);
        	}
        }
    }

    /**
     * Same manager selection as createCOUManager, bound to fileServerContract.
     */
    private FileServerManager createFileServerManager(FileServer fileServer) 
    {
        Parity parity = createParity(fileServer);
        
        String addr = fileServerContract;        
        
        if(credentials == null)
        {
        	currentAccount = this.getFirstInnerAccount(parity);
        	return FileServerManager.load(addr, parity,
                    new ClientTransactionManager(parity, currentAccount),
                    gasPrice, gasLimited);
        }
        else {
        	if(use_transaction_type == UserTransactionType.StandartRawSigned)
        	{
                return FileServerManager.load(addr, parity,
                		new RawTransactionManager(parity,credentials,300,100),
                        gasPrice, gasLimited);
        	}
        	else if(use_transaction_type == UserTransactionType.WeiWanRawSigned)
        	{
                return FileServerManager.load(addr, parity,
                		new DfsRawTransactionManager(parity,credentials,300,100),
                        gasPrice, gasLimited);
        	}
        	else
        	{
        		String uri = "http://";      
                uri += host;
                uri += ":";
                uri += port;
                HttpService httpService = new HttpService(uri);
                CostomerWeb3j web3jExt = CustomerWeb3jFactory.buildweb3j(httpService);
				return FileServerManager.load(addr, parity,
				        new NonceTransactionManager(web3jExt, credentials, 300, 100),
				        gasPrice, gasLimited);
        	}
        }
    }
    
    /**
     * Returns the first enabled listed server whose host and port equal the init values. Otherwise
     * it returns a new entry carrying only that host and port, so the caller always gets a usable
     * address even when the list is empty or has no match.
     */
    public FileServer getCurrentFileServer() {
        for (FileServer server : fileServers) {
            if (server.getEnable() == 0) {
                continue;
            }
            if(server.getHost().equals(this.host) && 
            		server.getPort() == this.port) {
            	return server;
            }
        }
        
        FileServer defaultServer = new FileServer();
        defaultServer.setPort(this.port);
        defaultServer.setHost(this.host);
        
        return defaultServer;
    }  
   
}
