/*
 * Runs one CommonEngine through every kind of job against one node: init, listing a file server, a
 * file's upload, download and delete, then a center quota, an issue, an invoice payment by COU
 * list and the queries that read them back, printing each result. The ids that must be new on
 * every run (server id, cbln, COU and invoice hashes) end in the start time in ms.
 */
import com.dalsato.common.engine.CommonEngine;
import com.dalsato.common.entity.EngineResponse;
import com.dalsato.common.message.FileInfo;
import com.dalsato.common.message.FileServer;

import java.io.File;

/**
 * Runs each CommonEngine job once against a node and prints its result. Arguments: host port
 * systemProxy file downloadFolder [walletFile walletPassword]; without a wallet the engine runs
 * unsigned, as the node's first account.
 */
public class Example {
	public static void main(String[] args)
	{
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		String round = Long.toString(System.currentTimeMillis());
		CommonEngine engine = new CommonEngine();
		// args[6] is the password and args[5] the wallet. Both stay empty unless seven arguments
		// are given, so a wallet without a password still runs unsigned.
		System.out.println("init: " + engine.init(host, port, args.length > 6 ? args[6] : "",
				args.length > 6 ? args[5] : "", args[2]));

		FileServer server = new FileServer();
		server.setId("node" + round);
		server.setGroup("group1");
		server.setHost(host);
		server.setPort(port);
		server.setEnable(1);
		System.out.println("addServerSync: " + engine.addServerSync(server, new StringBuffer()));
		System.out.println("listFileServersSync: " + engine.listFileServersSync());

		FileInfo fileInfo = new FileInfo();
		System.out.println("uploadFile: " + engine.uploadFile(fileInfo, args[3]) + ", id " + fileInfo.getId());
		// Slot 0 is the target folder with a trailing separator; downloadFile fills slot 1 with
		// the path it wrote.
		String[] path = {args[4] + File.separator, null};
		System.out.println("downloadFile: " + engine.downloadFile(fileInfo.getId(), path) + ", to " + path[1]);
		System.out.println("deleteFile: " + engine.deleteFile(fileInfo.getId()));

		String cbln = "cb" + round;
		String cou = "cou" + round;
		// The old amount "0" fits a cbln never set before, which the time suffix gives.
		print("bcosCOUSetCenterQuota", engine.bcosCOUSetCenterQuota("fib1", cbln, "cq" + round, "0", "100"));
		print("bcosCOUAddCenterIssued", engine.bcosCOUAddCenterIssued("fib1", cbln, "40"));
		print("bcosPayIvBySn", engine.bcosPayIvBySn("[{\"COUHash\":\"" + cou + "\",\"amount\":40}]",
				"iv" + round, "center", "supplier"));
		System.out.println("bcosQueryCOUAmount: " + engine.bcosQueryCOUAmount(cou));
		System.out.println("bcosQueryCOUOwner: " + engine.bcosQueryCOUOwner(cou));
		System.out.println("bcosQueryInvoiceSts: " + engine.bcosQueryInvoiceSts("iv" + round));
		System.out.println("bcosQueryCQInfo: " + engine.bcosQueryCQInfo("fib1", cbln));
		System.exit(0);
	}

	private static void print(String job, EngineResponse response)
	{
		System.out.println(job + ": " + response.getCode() + " " + response.getMsg());
	}
}
