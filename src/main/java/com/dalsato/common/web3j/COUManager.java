/*
 * Typed calls into the COU contract. Each transaction method encodes its arguments under the
 * function name through DfsContract.transact and gives a future receipt, whose Notify event tells
 * success from refusal. Each query goes through DfsContract.call and gives a future of its one
 * decoded value, with no transaction sent. The name string and the order and ABI types of the
 * arguments make up the selector, so they must match the contract exactly.
 */
package com.dalsato.common.web3j;

import java.math.BigInteger;
import java.util.concurrent.Future;

import org.web3j.abi.datatypes.Utf8String;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.tx.TransactionManager;

/**
 * The COU ledger: center quotas per (fibln, cbln), COUs and the invoices that they pay.
 */
public class COUManager extends DfsContract {
	/**
	 * Private, so instances come only from load, which binds the wrapper to the given address
	 * without checking that a contract is there.
	 */
	private COUManager(String contractAddress, Web3j web3j, TransactionManager transactionManager,
			BigInteger gasPrice, BigInteger gasLimit)
	{
		super(contractAddress, web3j, transactionManager, gasPrice, gasLimit);
	}

	public static COUManager load(String contractAddress, Web3j web3j,
			TransactionManager transactionManager, BigInteger gasPrice, BigInteger gasLimit)
	{
		return new COUManager(contractAddress, web3j, transactionManager, gasPrice, gasLimit);
	}

	public Future<TransactionReceipt> BcosCOUSetCenterQuota(Utf8String fibln, Utf8String cbln,
			Utf8String setCQTimeHash, Uint256 oldAmount, Uint256 newAmount)
	{
		return transact("BcosCOUSetCenterQuota", fibln, cbln, setCQTimeHash, oldAmount, newAmount);
	}

	public Future<TransactionReceipt> BcosCOUAddCenterIssued(Utf8String fibln, Utf8String cbln, Uint256 amount)
	{
		return transact("BcosCOUAddCenterIssued", fibln, cbln, amount);
	}

	public Future<TransactionReceipt> BcosCOUAddCenterPaid(Utf8String fibln, Utf8String cbln, Uint256 amount)
	{
		return transact("BcosCOUAddCenterPaid", fibln, cbln, amount);
	}

	public Future<TransactionReceipt> BcosPayIvByC(Utf8String COUHash, Utf8String ivHash, Utf8String fibln,
			Utf8String from, Utf8String to)
	{
		return transact("BcosPayIvByC", COUHash, ivHash, fibln, from, to);
	}

	/**
	 * COUList is a JSON array string of objects with COUHash and amount, as the test builds it;
	 * BcosDFCBySn and BcosCMDBySn take the same form.
	 */
	public Future<TransactionReceipt> BcosPayIvBySn(Utf8String COUList, Utf8String ivHash, Utf8String from,
			Utf8String to)
	{
		return transact("BcosPayIvBySn", COUList, ivHash, from, to);
	}

	public Future<TransactionReceipt> BcosDFCBySn(Utf8String COUList)
	{
		return transact("BcosDFCBySn", COUList);
	}

	public Future<TransactionReceipt> BcosCMDBySn(Utf8String COUList)
	{
		return transact("BcosCMDBySn", COUList);
	}

	/**
	 * The name must stay exactly as written, since it forms the selector.
	 */
	public Future<Uint256> BcosQueryCOUAmout(Utf8String COUHash)
	{
		return call("BcosQueryCOUAmout", Uint256.class, COUHash);
	}

	public Future<Utf8String> BcosQueryCOUOwner(Utf8String COUHash)
	{
		return call("BcosQueryCOUOwner", Utf8String.class, COUHash);
	}

	public Future<Utf8String> BcosQueryCQInfo(Utf8String fibln, Utf8String cbln)
	{
		return call("BcosQueryCQInfo", Utf8String.class, fibln, cbln);
	}

	public Future<Uint256> BcosQueryInvSts(Utf8String ivHash)
	{
		return call("BcosQueryInvSts", Uint256.class, ivHash);
	}
}
