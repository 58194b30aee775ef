/*
 * Typed calls into the file-record contract. insert and deleteById are transactions whose outcome
 * is in the receipt's Notify event, while find and generateFileID are calls that answer a string
 * without sending a transaction.
 */
package com.dalsato.common.web3j;

import java.math.BigInteger;
import java.util.concurrent.Future;

import org.web3j.abi.datatypes.Utf8String;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.tx.TransactionManager;

/**
 * The file records: FileInfo JSON kept under its id.
 */
public class FileInfoManager extends DfsContract {
	private FileInfoManager(String contractAddress, Web3j web3j, TransactionManager transactionManager,
			BigInteger gasPrice, BigInteger gasLimit)
	{
		super(contractAddress, web3j, transactionManager, gasPrice, gasLimit);
	}

	public static FileInfoManager load(String contractAddress, Web3j web3j,
			TransactionManager transactionManager, BigInteger gasPrice, BigInteger gasLimit)
	{
		return new FileInfoManager(contractAddress, web3j, transactionManager, gasPrice, gasLimit);
	}

	/**
	 * json is a FileInfo as JSON; the test inserts one directly with JSON.toJSONString.
	 */
	public Future<TransactionReceipt> insert(Utf8String json)
	{
		return transact("insert", json);
	}

	public Future<TransactionReceipt> deleteById(Utf8String id)
	{
		return transact("deleteById", id);
	}

	public Future<Utf8String> find(Utf8String id)
	{
		return call("find", Utf8String.class, id);
	}

	/**
	 * The four strings go in this order. Changing it changes both the selector and the arguments
	 * the contract sees.
	 */
	public Future<Utf8String> generateFileID(Utf8String salt, Utf8String group, Utf8String serverId,
			Utf8String filename)
	{
		return call("generateFileID", Utf8String.class, salt, group, serverId, filename);
	}
}
