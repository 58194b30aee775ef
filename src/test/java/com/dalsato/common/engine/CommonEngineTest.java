/*
 * Exercises each CommonEngine job against an in-memory DfsNode started before and stopped after
 * every test, so no records carry over. Most tests run a signed init, and the file tests then list
 * node1 so the engine has a current file server on the same node. Assertions cover return codes,
 * values read back and rejected input.
 */
package com.dalsato.common.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalsato.common.entity.EngineResponse;
import com.dalsato.common.http.FileHttpClient;
import com.dalsato.common.message.FileInfo;
import com.dalsato.common.message.FileServer;
import com.dalsato.common.utils.DfsMD5;
import com.dalsato.common.web3j.FileInfoManager;
import com.dalsato.common.web3j.SystemProxy;

import dfsnode.DfsNode;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.protocol.http.HttpService;
import org.web3j.protocol.parity.Parity;
import org.web3j.tx.ClientTransactionManager;

/**
 * Each job of CommonEngine against the stand-in node, started on a free port for every test.
 */
public class CommonEngineTest {
	private static final String HOST = "127.0.0.1";
	private static final String WALLET = "stubs/wallet.json";
	private static final String PASSWORD = "dfs-stand-in";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private DfsNode node;
	/**
	 * JUnit 4 builds a new instance for each test method, so each test gets its own engine.
	 */
	private CommonEngine engine = new CommonEngine();

	@Before
	public void startNode() throws Exception
	{
		// Port 0 makes the system pick a free port; port() reads back the one bound.
		node = DfsNode.start(0, DfsNode.DEFAULT_PROXY);
	}

	@After
	public void stopNode()
	{
		node.stop();
	}

	private int signedInit(CommonEngine commonEngine)
	{
		return commonEngine.init(HOST, node.port(), PASSWORD, WALLET, DfsNode.DEFAULT_PROXY);
	}

	private int unsignedInit(CommonEngine commonEngine)
	{
		return commonEngine.init(HOST, node.port(), "", "", DfsNode.DEFAULT_PROXY);
	}

	private FileServer server(String id, String host)
	{
		FileServer server = new FileServer();
		server.setId(id);
		server.setGroup("group1");
		server.setHost(host);
		server.setPort(node.port());
		server.setEnable(1);
		return server;
	}

	/**
	 * Lists node1 on this node's port, then rereads the list so the engine has a current server to
	 * send files to.
	 */
	private void listNode(CommonEngine commonEngine)
	{
		assertEquals(0, commonEngine.addServerSync(server("node1", HOST), new StringBuffer()));
		assertEquals(0, commonEngine.listFileServersSync());
	}

	private String[] downloadPath() throws Exception
	{
		// Slot 0 is a new empty folder with a trailing separator; downloadFile is expected to fill
		// slot 1.
		return new String[] {tmp.newFolder().getPath() + File.separator, null};
	}

	@Test
	public void signedInitResolvesContracts()
	{
		assertEquals(0, signedInit(engine));
		assertEquals(0, engine.bcosQueryInvoiceSts("unpaid"));
		// A wrong password makes init fail with -1.
		assertEquals(-1, new CommonEngine().init(HOST, node.port(), "wrong", WALLET, DfsNode.DEFAULT_PROXY));
	}

	@Test
	public void unsignedInitAnswers400UntilAServerIsListed()
	{
		// Without a wallet, init answers 400 while no file server is listed, and 0 once listNode
		// has added one.
		assertEquals(400, unsignedInit(engine));
		listNode(engine);
		assertEquals(0, unsignedInit(new CommonEngine()));

		// An engine set up first with the wallet and then without one is still expected to get its
		// transactions accepted.
		CommonEngine resigned = new CommonEngine();
		assertEquals(0, signedInit(resigned));
		assertEquals(0, unsignedInit(resigned));
		assertEquals(0, resigned.bcosCOUSetCenterQuota("fib", "cb", "t1", "0", "5").getCode());
	}

	@Test
	public void serversAreAddedListedAndDeleted()
	{
		signedInit(engine);
		listNode(engine);
		assertEquals(0, engine.addServerSync(server("node2", "localhost"), new StringBuffer()));
		// Adding node2 leaves node1 as the current server.
		FileServer current = engine.getCurrentFileServer();
		assertEquals("node1", current.getId());
		assertEquals("group1", current.getGroup());

		assertEquals(0, engine.deleteServer("node1"));
		assertEquals(0, engine.listFileServersSync());
		// After node1 is deleted and the list reread, the current server is expected to be an
		// object with no id, not null.
		assertNull(engine.getCurrentFileServer().getId());
	}

	@Test
	public void fileIsUploadedDownloadedAndDeleted() throws Exception
	{
		signedInit(engine);
		listNode(engine);
		File file = tmp.newFile("a.txt");
		byte[] bytes = "hello".getBytes(StandardCharsets.UTF_8);
		Files.write(file.toPath(), bytes);
		FileInfo fileInfo = new FileInfo();
		// Upload is expected to fill fileInfo's id, which the later steps use.
		assertEquals(0, engine.uploadFile(fileInfo, file.getPath()));

		String[] path = downloadPath();
		assertEquals(0, engine.downloadFile(fileInfo.getId(), path));
		assertArrayEquals(bytes, Files.readAllBytes(new File(path[1]).toPath()));

		assertEquals(0, engine.deleteFile(fileInfo.getId()));
		// After delete the id is gone, so download fails with -1.
		assertEquals(-1, engine.downloadFile(fileInfo.getId(), downloadPath()));
	}

	@Test
	public void centerQuotaIsSetIssuedAndPaid()
	{
		signedInit(engine);
		// Each step stays within its limit: issued 60 within quota 100, and paid 50 within issued
		// 60.
		assertEquals(0, engine.bcosCOUSetCenterQuota("fib", "cb", "t1", "0", "100").getCode());
		assertEquals(0, engine.bcosCOUAddCenterIssued("fib", "cb", "60").getCode());
		assertEquals(0, engine.bcosCOUAddCenterPaid("fib", "cb", "50").getCode());
		JSONObject cq = JSON.parseObject(engine.bcosQueryCQInfo("fib", "cb"));
		assertEquals(100, cq.getIntValue("quota"));
		assertEquals(60, cq.getIntValue("issued"));
		assertEquals(50, cq.getIntValue("paid"));
	}

	@Test
	public void cousPayInvoicesAndAreDiscountedAndCleared()
	{
		signedInit(engine);
		String couList = "[{\"COUHash\":\"c1\",\"amount\":30}]";
		// Creates COU c1 of amount 30 owned by alice and marks iv1 paid, status 1.
		assertEquals(0, engine.bcosPayIvBySn(couList, "iv1", "center", "alice").getCode());
		assertEquals(30, engine.bcosQueryCOUAmount("c1"));
		assertEquals("alice", engine.bcosQueryCOUOwner("c1"));
		assertEquals(1, engine.bcosQueryInvoiceSts("iv1"));

		// Paying iv2 with c1 moves its owner from alice to bob; the list is then discounted and
		// cleared, in that order.
		assertEquals(0, engine.bcosPayIvByC("c1", "iv2", "fib", "alice", "bob").getCode());
		assertEquals("bob", engine.bcosQueryCOUOwner("c1"));
		assertEquals(0, engine.bcosDFC(couList).getCode());
		assertEquals(0, engine.bcosCMD(couList).getCode());
	}

	@Test
	public void callsBeforeInitFail() throws Exception
	{
		assertEquals(-1, engine.uploadFile(new FileInfo(), "a.txt"));
		assertEquals(-1, engine.downloadFile("id", downloadPath()));
		assertEquals(-1, engine.deleteFile("id"));
		assertEquals(-1, engine.addServerSync(server("node1", HOST), new StringBuffer()));
		assertEquals(-1, engine.deleteServer("node1"));
	}

	@Test
	public void badArgumentsAndRefusalsAreReported() throws Exception
	{
		signedInit(engine);
		listNode(engine);
		// A missing file, an empty server id and an empty id to delete are each rejected with 406.
		assertEquals(406, engine.uploadFile(new FileInfo(), new File(tmp.getRoot(), "missing").getPath()));
		assertEquals(406, engine.addServerSync(server("", HOST), new StringBuffer()));
		assertEquals(406, engine.deleteServer(""));
		assertEquals(-1, engine.downloadFile("unknown", downloadPath()));

		EngineResponse refused = engine.bcosCOUAddCenterPaid("fib", "cb", "1");
		assertEquals(-1, refused.getCode());
		// Paying 1 would pass issued 0, so the contract refuses: code -1, with its info as msg.
		assertEquals("paid would pass issued 0", refused.getMsg());
	}

	@Test
	public void downloadRefusesAFileNameOutsideTheFolder() throws Exception
	{
		signedInit(engine);
		listNode(engine);
		// The file is uploaded and its record written straight to FileInfoManager, not through
		// uploadFile, so the record can carry the filename ../escape.
		File file = new File(tmp.newFolder(), "escape");
		Files.write(file.toPath(), "x".getBytes(StandardCharsets.UTF_8));
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId("escape");
		fileInfo.setFilename("../escape");
		// The hash matches the uploaded bytes, so only the filename is unusual.
		fileInfo.setFile_hash(DfsMD5.getMd5(file.getPath()));
		new FileHttpClient().upload(engine.getCurrentFileServer(), fileInfo, file.getPath(), new StringBuffer());
		// Connects as the node's first account and finds FileInfoManager's address through
		// SystemProxy; gas price and limit of 1 do because DfsNode does not check gas.
		Parity parity = Parity.build(new HttpService("http://" + HOST + ":" + node.port()));
		ClientTransactionManager manager = new ClientTransactionManager(parity,
				parity.ethAccounts().send().getAccounts().get(0));
		String address = SystemProxy.load(DfsNode.DEFAULT_PROXY, parity, manager, BigInteger.ONE, BigInteger.ONE)
				.getRoute(new Utf8String("FileInfoManager")).get().get(0).toString();
		FileInfoManager.load(address, parity, manager, BigInteger.ONE, BigInteger.ONE)
				.insert(new Utf8String(JSON.toJSONString(fileInfo))).get();

		String[] path = downloadPath();
		// Download must refuse the name and leave nothing one level above the folder.
		assertEquals(-1, engine.downloadFile("escape", path));
		assertFalse(new File(path[0], "../escape").exists());
	}
}
