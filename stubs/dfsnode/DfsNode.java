/*
 * Stand-in for the chain node and file server that CommonEngine talks to, on one port of
 * 127.0.0.1: a Parity-style JSON-RPC node holding the contracts SystemProxy, FileInfoManager,
 * FileServerManager and COUManager, and the file server under /fs/v1/files/. State lives in
 * memory. Arguments: [port, default 8545] [SystemProxy address, default DEFAULT_PROXY].
 */
package dfsnode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.dalsato.common.message.CommonRespsoneJson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;
import org.web3j.rlp.RlpEncoder;
import org.web3j.rlp.RlpList;
import org.web3j.rlp.RlpString;
import org.web3j.rlp.RlpType;
import org.web3j.utils.Numeric;

public class DfsNode {
	public static final String DEFAULT_PROXY = "0x0000000000000000000000000000000000001000";
	private static final String FILES = "/fs/v1/files/";
	private static final String NOTIFY = Numeric.toHexString(Hash.sha3(utf8("Notify(uint256,string)")));
	private static final String[][] CONTRACTS = {
		{"SystemProxy", "getRoute(string)"},
		{"FileInfoManager", "insert(string)", "deleteById(string)", "find(string)",
			"generateFileID(string,string,string,string)"},
		{"FileServerManager", "insert(string)", "deleteById(string)", "listAll()"},
		{"COUManager", "BcosCOUSetCenterQuota(string,string,string,uint256,uint256)",
			"BcosCOUAddCenterIssued(string,string,uint256)", "BcosCOUAddCenterPaid(string,string,uint256)",
			"BcosPayIvByC(string,string,string,string,string)", "BcosPayIvBySn(string,string,string,string)",
			"BcosDFCBySn(string)", "BcosCMDBySn(string)", "BcosQueryCOUAmout(string)", "BcosQueryCOUOwner(string)",
			"BcosQueryCQInfo(string,string)", "BcosQueryInvSts(string)"}};

	private final String account = "0x" + key(Hash.sha3(utf8("dfsnode account")));
	private final Map<String, String> routes = new HashMap<>();
	private final Map<String, String> names = new HashMap<>();
	private final Map<String, Map<String, String>> functions = new HashMap<>();
	private final Map<String, Integer> sent = new HashMap<>();
	private final Map<String, JSONObject> receipts = new HashMap<>();
	private final Map<String, Map<String, JSONObject>> tables = new HashMap<>();
	private final Map<String, JSONObject> quotas = new HashMap<>();
	private final Set<String> quotaHashes = new HashSet<>();
	private final Map<String, JSONObject> cous = new HashMap<>();
	private final Set<String> paidInvoices = new HashSet<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private int generated;
	private HttpServer server;

	private DfsNode(String systemProxy)
	{
		for (String[] contract : CONTRACTS)
		{
			String address = contract[0].equals("SystemProxy") ? key(systemProxy) : key(Hash.sha3(utf8(contract[0])));
			routes.put(contract[0], address);
			names.put(address, contract[0]);
			tables.put(contract[0], new LinkedHashMap<String, JSONObject>());
			Map<String, String> abi = new HashMap<>();
			for (String signature : Arrays.asList(contract).subList(1, contract.length))
			{
				abi.put(Numeric.toHexStringNoPrefix(Hash.sha3(utf8(signature))).substring(0, 8), signature);
			}
			functions.put(address, abi);
		}
		routes.remove("SystemProxy");
	}

	public static DfsNode start(int port, String systemProxy) throws IOException
	{
		DfsNode node = new DfsNode(systemProxy);
		node.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		node.server.createContext("/", node::rpc);
		node.server.createContext(FILES, node::files);
		node.server.start();
		return node;
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		String proxy = args.length > 1 ? args[1] : DEFAULT_PROXY;
		DfsNode node = start(args.length > 0 ? Integer.parseInt(args[0]) : 8545, proxy);
		System.out.println("DfsNode serving JSON-RPC and " + FILES + " on 127.0.0.1:" + node.port());
		System.out.println("SystemProxy " + proxy + ", routes " + node.routes + ", account " + node.account);
	}

	private void rpc(HttpExchange exchange) throws IOException
	{
		JSONObject request = JSON.parseObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
		JSONObject response = new JSONObject();
		response.put("jsonrpc", "2.0");
		response.put("id", request.get("id"));
		try {
			response.put("result", answer(request.getString("method"), request.getJSONArray("params")));
		} catch (RuntimeException e) {
			JSONObject error = new JSONObject();
			// Every failure, an unknown method included, gets code -32000 here; JSON-RPC 2.0
			// reserves -32601 for a method not found.
			error.put("code", -32000);
			error.put("message", String.valueOf(e.getMessage()));
			response.put("error", error);
		}
		reply(exchange, 200, utf8(JSON.toJSONString(response, SerializerFeature.WriteMapNullValue)));
	}

	private Object answer(String method, List<Object> params)
	{
		JSONObject tx = "eth_call".equals(method) || "eth_sendTransaction".equals(method)
				? (JSONObject) params.get(0) : null;
		switch (method)
		{
		case "eth_accounts":
			return Collections.singletonList(account);
		case "eth_call":
			// Ignores from and any block parameter, and fails for a function listed as a
			// transaction, where a node would still run it without keeping state.
			return "0x" + FunctionEncoder.encodeConstructor(
					Collections.singletonList(call(tx.getString("to"), tx.getString("data"))));
		case "eth_sendTransaction":
			// Runs the transaction at once as whatever from address is given, with no
			// unlocked-account check, signing, or gas and value handling, which a node such as
			// Parity applies.
			return transact(tx.getString("from"), tx.getString("to"), tx.getString("data"));
		case "eth_sendRawTransaction":
			return sendRaw(Numeric.hexStringToByteArray((String) params.get(0)));
		case "eth_getTransactionReceipt":
			// The receipt exists as soon as the transaction is sent, so the first poll finds it; a
			// real node answers null until the transaction is mined.
			return receipts.get((String) params.get(0));
		case "eth_getTransactionCount":
			// The block parameter is ignored.
			Integer count = sent.get(key((String) params.get(0)));
			return Numeric.encodeQuantity(BigInteger.valueOf(count == null ? 0 : count));
		default:
			throw new IllegalArgumentException("method not found: " + method);
		}
	}

	/**
	 * Decodes a raw transaction, the RLP list [nonce, gasPrice, gas, to, value, data, v, r, s],
	 * and runs it as the sender that its signature recovers.
	 */
	private String sendRaw(byte[] raw)
	{
		int[] list = rlpItem(raw, 0);
		List<byte[]> fields = new ArrayList<>();
		for (int pos = list[0]; pos < list[0] + list[1]; )
		{
			int[] item = rlpItem(raw, pos);
			fields.add(Arrays.copyOfRange(raw, item[0], item[0] + item[1]));
			pos = item[0] + item[1];
		}
		List<RlpType> unsigned = new ArrayList<>();
		for (byte[] field : fields.subList(0, 6))
		{
			unsigned.add(RlpString.create(field));
		}
		// v is read as one byte and the sender is recovered over the six plain fields, so only
		// signatures without an EIP-155 chain id recover, while real nodes also accept EIP-155
		// ones; nonce, gas and value go unchecked.
		Sign.SignatureData signature = new Sign.SignatureData(fields.get(6)[0],
				Numeric.toBytesPadded(new BigInteger(1, fields.get(7)), 32),
				Numeric.toBytesPadded(new BigInteger(1, fields.get(8)), 32));
		try {
			BigInteger publicKey = Sign.signedMessageToKey(RlpEncoder.encode(new RlpList(unsigned)), signature);
			return transact("0x" + Keys.getAddress(publicKey), Numeric.toHexString(fields.get(3)),
					Numeric.toHexString(fields.get(5)));
		} catch (SignatureException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * The offset and length of the payload of the RLP item at pos.
	 */
	private static int[] rlpItem(byte[] raw, int pos)
	{
		int prefix = raw[pos] & 0xff;
		if (prefix < 0x80)
		{
			return new int[] {pos, 1};
		}
		int length = prefix - (prefix < 0xc0 ? 0x80 : 0xc0);
		if (length <= 55)
		{
			return new int[] {pos + 1, length};
		}
		int lengthBytes = length - 55;
		length = new BigInteger(1, Arrays.copyOfRange(raw, pos + 1, pos + 1 + lengthBytes)).intValue();
		return new int[] {pos + 1 + lengthBytes, length};
	}

	/**
	 * Runs a transaction and keeps its receipt, whose one log is the contract's Notify.
	 */
	private String transact(String from, String to, String data)
	{
		List<Type> args = new ArrayList<>();
		String function = decode(to, data, args);
		String reason;
		try {
			reason = execute(names.get(key(to)), function, args);
		} catch (RuntimeException e) {
			reason = "bad argument: " + e.getMessage();
		}
		Integer count = sent.get(key(from));
		sent.put(key(from), count == null ? 1 : count + 1);
		// A node hashes the signed transaction; here the hash is the Keccak of from, the count
		// before this transaction (null on the first) and data.
		String hash = Numeric.toHexString(Hash.sha3(utf8(from + count + data)));
		JSONObject log = new JSONObject();
		log.put("address", "0x" + key(to));
		log.put("topics", Collections.singletonList(NOTIFY));
		log.put("data", "0x" + FunctionEncoder.encodeConstructor(Arrays.<Type>asList(
				new Uint256(BigInteger.valueOf(reason == null ? 0 : 1)), new Utf8String(reason == null ? "success" : reason))));
		JSONObject receipt = new JSONObject();
		receipt.put("transactionHash", hash);
		// Each transaction gets its own block number, one past the receipts kept; the receipt
		// lacks the blockHash, gas and status fields a node returns.
		receipt.put("blockNumber", Numeric.encodeQuantity(BigInteger.valueOf(receipts.size() + 1)));
		receipt.put("from", from);
		receipt.put("to", to);
		receipt.put("logs", Collections.singletonList(log));
		receipts.put(hash, receipt);
		return hash;
	}

	/**
	 * Finds the function that data selects at the contract at to, adds its decoded arguments to
	 * args and returns its name.
	 */
	private String decode(String to, String data, List<Type> args)
	{
		String input = Numeric.cleanHexPrefix(data);
		Map<String, String> abi = functions.get(key(to));
		String signature = abi == null || input.length() < 8 ? null : abi.get(input.substring(0, 8));
		if (signature == null)
		{
			throw new IllegalArgumentException("no such function at " + to);
		}
		List<TypeReference<Type>> types = new ArrayList<>();
		for (String type : signature.substring(signature.indexOf('(') + 1, signature.length() - 1).split(","))
		{
			if (!type.isEmpty())
			{
				Class<?> typeClass = type.equals("string") ? Utf8String.class : Uint256.class;
				types.add(TypeReference.create((Class<Type>) typeClass));
			}
		}
		args.addAll(FunctionReturnDecoder.decode(input.substring(8), types));
		return signature.substring(0, signature.indexOf('('));
	}

	private Type call(String to, String data)
	{
		List<Type> a = new ArrayList<>();
		String function = decode(to, data, a);
		switch (function)
		{
		case "getRoute":
			String address = routes.get(text(a, 0));
			return new Address(address == null ? "0" : address);
		case "generateFileID":
			generated++;
			return new Utf8String(key(Hash.sha3(utf8(generated + "/" + text(a, 0) + "/" + text(a, 1) + "/"
					+ text(a, 2) + "/" + text(a, 3)))));
		case "find":
			JSONObject kept = tables.get("FileInfoManager").get(text(a, 0));
			return new Utf8String(query(kept == null ? 404 : 0,
					kept == null ? Collections.<JSONObject>emptyList() : Collections.singletonList(kept)));
		case "listAll":
			return new Utf8String(query(0, tables.get("FileServerManager").values()));
		case "BcosQueryCOUAmout":
			JSONObject cou = cous.get(text(a, 0));
			return new Uint256(cou == null ? BigInteger.ZERO : cou.getBigInteger("amount"));
		case "BcosQueryCOUOwner":
			return new Utf8String(cous.containsKey(text(a, 0)) ? cous.get(text(a, 0)).getString("owner") : "");
		case "BcosQueryCQInfo":
			JSONObject cq = quotas.get(text(a, 0) + "\n" + text(a, 1));
			return new Utf8String(cq == null ? "" : cq.toJSONString());
		case "BcosQueryInvSts":
			return new Uint256(BigInteger.valueOf(paidInvoices.contains(text(a, 0)) ? 1 : 0));
		default:
			throw new IllegalArgumentException(function + " is a transaction");
		}
	}

	/**
	 * Runs a transaction's function; returns null on success, or the reason that it was refused.
	 */
	private String execute(String contract, String function, List<Type> a)
	{
		Map<String, JSONObject> table = tables.get(contract);
		switch (function)
		{
		case "insert":
			JSONObject record = JSON.parseObject(text(a, 0));
			String id = record.getString("id");
			if (id == null || id.isEmpty() || table.containsKey(id))
			{
				return "id missing or kept already: " + id;
			}
			table.put(id, record);
			return null;
		case "deleteById":
			return table.remove(text(a, 0)) == null ? "unknown id: " + text(a, 0) : null;
		case "BcosCOUSetCenterQuota":
			JSONObject cq = quota(text(a, 0), text(a, 1));
			if (quotaHashes.contains(text(a, 2)))
			{
				return "setCQTimeHash seen before";
			}
			if (!number(a, 3).equals(cq.getBigInteger("quota")))
			{
				return "oldAmount is not the current quota " + cq.get("quota");
			}
			quotaHashes.add(text(a, 2));
			cq.put("quota", number(a, 4));
			quotas.put(text(a, 0) + "\n" + text(a, 1), cq);
			return null;
		case "BcosCOUAddCenterIssued":
			return addUpTo(quota(text(a, 0), text(a, 1)), "issued", number(a, 2), "quota");
		case "BcosCOUAddCenterPaid":
			return addUpTo(quota(text(a, 0), text(a, 1)), "paid", number(a, 2), "issued");
		case "BcosPayIvBySn":
			List<JSONObject> list = JSON.parseArray(text(a, 0), JSONObject.class);
			if (paidInvoices.contains(text(a, 1)))
			{
				return "invoice paid already";
			}
			for (JSONObject item : list)
			{
				if (cous.containsKey(item.getString("COUHash")))
				{
					return "COU exists: " + item.getString("COUHash");
				}
			}
			for (JSONObject item : list)
			{
				JSONObject created = new JSONObject();
				created.put("amount", item.getBigInteger("amount"));
				created.put("owner", text(a, 3));
				created.put("state", "held");
				cous.put(item.getString("COUHash"), created);
			}
			paidInvoices.add(text(a, 1));
			return null;
		case "BcosPayIvByC":
			JSONObject cou = cous.get(text(a, 0));
			if (cou == null || !cou.getString("owner").equals(text(a, 3)) || !"held".equals(cou.getString("state")))
			{
				return "COU unknown, not held by " + text(a, 3) + ", discounted or cleared";
			}
			if (paidInvoices.contains(text(a, 1)))
			{
				return "invoice paid already";
			}
			cou.put("owner", text(a, 4));
			paidInvoices.add(text(a, 1));
			return null;
		case "BcosDFCBySn":
			return mark(text(a, 0), "discounted");
		case "BcosCMDBySn":
			return mark(text(a, 0), "cleared");
		default:
			return function + " is not a transaction";
		}
	}

	/**
	 * The center quota record of (fibln, cbln), all zero for a pair never set.
	 */
	private JSONObject quota(String fibln, String cbln)
	{
		JSONObject cq = quotas.get(fibln + "\n" + cbln);
		if (cq == null)
		{
			cq = new JSONObject();
			cq.put("fibln", fibln);
			cq.put("cbln", cbln);
			cq.put("quota", BigInteger.ZERO);
			cq.put("issued", BigInteger.ZERO);
			cq.put("paid", BigInteger.ZERO);
		}
		return cq;
	}

	private static String addUpTo(JSONObject cq, String field, BigInteger amount, String limit)
	{
		BigInteger sum = cq.getBigInteger(field).add(amount);
		if (sum.compareTo(cq.getBigInteger(limit)) > 0)
		{
			return field + " would pass " + limit + " " + cq.get(limit);
		}
		cq.put(field, sum);
		return null;
	}

	/**
	 * Moves every listed COU to state: discounted only from held, cleared from any state but
	 * cleared.
	 */
	private String mark(String couList, String state)
	{
		List<JSONObject> marked = new ArrayList<>();
		for (JSONObject item : JSON.parseArray(couList, JSONObject.class))
		{
			JSONObject cou = cous.get(item.getString("COUHash"));
			if (cou == null || "cleared".equals(cou.getString("state"))
					|| (state.equals("discounted") && !"held".equals(cou.getString("state"))))
			{
				return "COU " + item.getString("COUHash") + " unknown or can't be " + state;
			}
			marked.add(cou);
		}
		for (JSONObject cou : marked)
		{
			cou.put("state", state);
		}
		return null;
	}

	private static String query(int ret, Collection<JSONObject> items)
	{
		JSONObject data = new JSONObject();
		data.put("total", items.size());
		data.put("items", items);
		JSONObject result = new JSONObject();
		result.put("ret", ret);
		result.put("data", data);
		return result.toJSONString();
	}

	private void files(HttpExchange exchange) throws IOException
	{
		String id = exchange.getRequestURI().getPath().substring(FILES.length());
		String method = exchange.getRequestMethod();
		CommonRespsoneJson answer = new CommonRespsoneJson();
		if ("POST".equals(method))
		{
			byte[] body = read(exchange.getRequestBody());
			files.put(id, body);
			try {
				byte[] digest = MessageDigest.getInstance("MD5").digest(body);
				answer.getData().getItems().add(String.format("%032x", new BigInteger(1, digest)));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(e);
			}
			answer.getData().setTotal(1);
			reply(exchange, 200, utf8(JSON.toJSONString(answer)));
		}
		else if (!files.containsKey(id))
		{
			reply(exchange, 404, new byte[0]);
		}
		else if ("GET".equals(method))
		{
			reply(exchange, 200, files.get(id));
		}
		else if ("DELETE".equals(method))
		{
			files.remove(id);
			reply(exchange, 200, utf8(JSON.toJSONString(answer)));
		}
		else
		{
			reply(exchange, 405, new byte[0]);
		}
	}

	private static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; )
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/**
	 * An address as 40 lowercase hex digits: a hex string's value, or a hash's last 20 bytes.
	 */
	private static String key(String address)
	{
		return Numeric.toHexStringNoPrefixZeroPadded(Numeric.toBigInt(address), 40);
	}

	private static String key(byte[] hash)
	{
		return Numeric.toHexStringNoPrefix(Arrays.copyOfRange(hash, 12, 32));
	}

	private static byte[] utf8(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static String text(List<Type> args, int index)
	{
		return ((Utf8String) args.get(index)).getValue();
	}

	private static BigInteger number(List<Type> args, int index)
	{
		return ((Uint256) args.get(index)).getValue();
	}
}
