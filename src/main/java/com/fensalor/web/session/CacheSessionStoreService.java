/*
 * Builds and owns one xmemcached MemcachedClient from JMX-settable attributes, and hands out
 * CacheSessionStore and CacheSessionManager objects that use it. startService turns the address,
 * weight and flag fields into an XMemcachedClientBuilder, so the setters must run before it.
 * Changes made later update only the fields and send notifications; they do not reach the built
 * client. getSessionStore wraps whatever client startService left, and destroyService shuts that
 * client down. Weights are parsed by stringToInt, and when a backup address is set the main and
 * backup lists are paired by convertToXmemcacheStyle.
 */
package com.fensalor.web.session;

import com.fensalor.web.http.VirtualHost;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.command.BinaryCommandFactory;
import net.rubyeye.xmemcached.impl.KetamaMemcachedSessionLocator;
import net.rubyeye.xmemcached.transcoders.TokyoTyrantTranscoder;
import net.rubyeye.xmemcached.utils.AddrUtil;

/**
 * The {@link CacheSessionStoreService} class is used to store the sessions in CacheStore.
 */
public class CacheSessionStoreService extends SessionStoreService implements
		CacheSessionStoreServiceMBean {

	/**
	 * The server address.
	 */
	private String serverAddress;

	/**
	 * The backup server address.
	 */
	private String backupServerAddress;
	
	/**
	 * The memcache server weights, like:1 2 3 4
	 */
	private String weights;

	/**
	 * Use failover model or not.
	 */
	private boolean failover = true;

	/**
	 * The memcache client connection pool size.
	 */
	private int connectionPoolSize = 1;

	/**
	 * Use binary command or not.
	 */
	private boolean binaryProtocol = false;

	/**
	 * Use tokyoTyrant or not.
	 */
	private boolean tokyoTyrant = true;

	/**
	 * Use constistent hash or not
	 */
	private boolean consistentHash = false;

	/**
	 * MemcacheClient instance
	 */
	private MemcachedClient memcachedClient;

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.fensalor.web.session.SessionStoreService#startService()
	 */
	protected void startService() throws Exception {
		
		// Null when weights is unset or empty; the builder receives that null as it is.
		int[] weightArray = stringToInt(weights);
		
		XMemcachedClientBuilder builder = null;
		// A blank or whitespace-only backup address counts as absent, so the single-list branch
		// below is taken.
		if (this.backupServerAddress != null
				&& !this.backupServerAddress.trim().equals("")) {
			// Main and backup lists are first merged into pairs: main "a:1,b:2" with backup "x:1"
			// gives "a:1,x:1 b:2 ". AddrUtil.getAddressMap reads each space-separated group as a
			// main address followed by its standby.
			builder = new XMemcachedClientBuilder(AddrUtil.getAddressMap(convertToXmemcacheStyle(serverAddress, backupServerAddress)),weightArray);
		} else {
			// Without a backup, serverAddress goes to AddrUtil.getAddresses unchanged.
			builder = new XMemcachedClientBuilder(
					AddrUtil.getAddresses(serverAddress),weightArray);
		}

		if (this.tokyoTyrant) {
			builder.setTranscoder(new TokyoTyrantTranscoder());
		}

		if (this.binaryProtocol) {
			builder.setCommandFactory(new BinaryCommandFactory());
		}

		if (this.consistentHash) {
			builder.setSessionLocator(new KetamaMemcachedSessionLocator());
		}
		
		// The flag is inverted: failover true passes false to setFailureMode, and failover false
		// passes true.
		builder.setFailureMode(!failover);
		
		// set connection pool size
		builder.setConnectionPoolSize(connectionPoolSize);

		// Replaces the field. With the field defaults this is a pool of one connection, the text
		// protocol, the TokyoTyrant transcoder and the builder's default session locator.
		this.memcachedClient = builder.build();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.fensalor.web.session.SessionStoreService#destroyService()
	 */
	protected void destroyService() throws Exception {
		// Skips a client that was never built, because startService has not run or failed before
		// build, and one already shut down, so a second call does nothing.
		if (this.memcachedClient != null && !this.memcachedClient.isShutdown()) {
			this.memcachedClient.shutdown();
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.fensalor.web.session.SessionStoreService#getSessionStore(java.lang.String)
	 */
	public SessionStore getSessionStore(final String virtualHost)
			throws SessionStoreException {
		// The virtualHost argument is not used. Every call builds a new CacheSessionStore over the
		// one shared client, stores it in the inherited store field and returns it. Before
		// startService has run, the wrapped client is null.
		return store = new CacheSessionStore(memcachedClient);
	}


	/**
	 * @return the serverAddress
	 */
	public String getServerAddress() {
		return this.serverAddress;
	}

	/**
	 * @param serverAddress
	 *            the serverAddress to set
	 */
	public void setServerAddress(String serverAddress) {
		// Each setter keeps the previous value so the JMX attribute change notification carries
		// both old and new values; none of them rebuilds the running client.
		String oldServerAddress = this.serverAddress;
		this.serverAddress = serverAddress;
		sendAttributeChangeNotification("ServerAddress", "java.lang.String",
				oldServerAddress, serverAddress);
	}

	/**
	 * @return the backupServerAddress
	 */
	public String getBackupServerAddress() {
		return this.backupServerAddress;
	}

	/**
	 * @param backupServerAddress
	 *            the backupServerAddress to set
	 */
	public void setBackupServerAddress(String backupServerAddress) {
		String oldBackupServerAddress = this.backupServerAddress;
		this.backupServerAddress = backupServerAddress;
		sendAttributeChangeNotification("BackupServerAddress",
				"java.lang.String", oldBackupServerAddress,
				backupServerAddress);
	}

	/**
	 * @return the weights
	 */
	public String getWeights() {
		return weights;
	}

	/**
	 * @param weights the weights to set
	 */
	public void setWeights(String weights) {
		String oldWeights = this.weights;
		this.weights = weights;
		sendAttributeChangeNotification("Weights",
				"java.lang.String", oldWeights,
				weights);
	}

	/**
	 * @return the failover
	 */
	public boolean getFailover() {
		return this.failover;
	}

	/**
	 * @param failover
	 *            the failover to set
	 */
	public void setFailover(boolean failover) {
		boolean oldFailover = this.failover;
		this.failover = failover;
		sendAttributeChangeNotification("Failover", "java.lang.Boolean",
				oldFailover, failover);
	}

	/**
	 * @return the consistentHash
	 */
	public boolean getConsistentHash() {
		return consistentHash;
	}

	/**
	 * @param consistentHash
	 *            the consistentHash to set
	 */
	public void setConsistentHash(boolean consistentHash) {
		boolean oldConsistentHash = this.consistentHash;
		this.consistentHash = consistentHash;
		sendAttributeChangeNotification("ConsistentHash",
				"java.lang.Boolean", oldConsistentHash, consistentHash);
	}

	/**
	 * @return the connectionPoolSize
	 */
	public int getConnectionPoolSize() {
		return connectionPoolSize;
	}

	/**
	 * @param connectionPoolSize
	 *            the connectionPoolSize to set
	 */
	public void setConnectionPoolSize(int connectionPoolSize) {
		int oldConnectionPoolSize = this.connectionPoolSize;
		this.connectionPoolSize = connectionPoolSize;
		sendAttributeChangeNotification("ConnectionPoolSize",
				"java.lang.Integer", oldConnectionPoolSize, connectionPoolSize);
	}

	/**
	 * @return the binaryProtocol
	 */
	public boolean getBinaryProtocol() {
		return binaryProtocol;
	}

	/**
	 * @param binaryProtocol
	 *            the binaryProtocol to set
	 */
	public void setBinaryProtocol(boolean binaryProtocol) {
		boolean oldBinaryProtocol = this.binaryProtocol;
		this.binaryProtocol = binaryProtocol;
		sendAttributeChangeNotification("BinaryProtocol", "java.lang.Boolean",
				oldBinaryProtocol, binaryProtocol);
	}

	/**
	 * @return the tokyoTyrant
	 */
	public boolean getTokyoTyrant() {
		return tokyoTyrant;
	}

	/**
	 * @param tokyoTyrant
	 *            the tokyoTyrant to set
	 */
	public void setTokyoTyrant(boolean tokyoTyrant) {
		boolean oldTokyoTyrant = this.tokyoTyrant;
		this.tokyoTyrant = tokyoTyrant;
		sendAttributeChangeNotification("TokyoTyrant", "java.lang.Boolean",
				oldTokyoTyrant, tokyoTyrant);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.fensalor.web.session.SessionStoreService#getSessionManager(com.fensalor.web.session.SessionService,
	 *      com.fensalor.web.http.VirtualHost)
	 */
	public SessionManager getSessionManager(SessionService sessionService,
			VirtualHost vhost) {
		// A new manager on every call, bound to the given service and virtual host.
		return new CacheSessionManager(sessionService, vhost);
	}

	private int[] stringToInt(String weights)
	{
		// Null and "" return null. A string of only spaces passes this check but trims to "",
		// whose single empty token makes Integer.valueOf throw NumberFormatException.
		if(weights!=null&&!weights.isEmpty())
		{
			// Splits on any run of non-word characters, so "1 2 3 4" and "1, 2,3,4" both give
			// {1,2,3,4}. A leading comma survives trim and yields an empty first token, which also
			// throws.
			String array[]=weights.trim().split("\\W+");
			int weightArray[]=new int[array.length];
			for (int i = 0; i < array.length; i++) {
				// A non-numeric token throws NumberFormatException, which propagates out of
				// startService.
				weightArray[i]=Integer.valueOf(array[i]);
			}
			return weightArray;
		}else
		{
			return null;
		}
	}
	
	private String convertToXmemcacheStyle(String mainServers,
			String backupServers) {
		// Both lists are comma-separated here, whereas the single-list branch passes serverAddress
		// straight through.
		String mainServerAddrs[] = mainServers.trim().split(",");
		String backupServerAddrs[] = backupServers.trim().split(",");
		int min = 0;
		int mainServersNumber = mainServerAddrs.length;
		int backupServersNumber = backupServerAddrs.length;
		// Only as many backups as main servers are paired; surplus backups are dropped after the
		// warning.
		if (backupServersNumber > mainServersNumber) {
			log.warning("Backup servers should not more than main servers.");
			min = mainServersNumber;
		}else
		{
			min=backupServersNumber;
		}
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < min; i++) {
			str.append(mainServerAddrs[i]).append(",")
					.append(backupServerAddrs[i]).append(" ");
		}
		// Main servers beyond the backup count are appended alone, each followed by a space: main
		// "a,b,c" with backup "x" gives "a,x b c ".
		if(min < mainServersNumber)
		{
			for (int i = min; i <mainServersNumber; i++) {
				str.append(mainServerAddrs[i]).append(" ");
			}
		}
		return str.toString();
	}	
}
