/*
 * Polls a list of watched directories on a background thread and keeps deployments in step with
 * the files found there. Files that disappear are undeployed, and new or changed files are handed
 * to the deployer. The constructor seeds the watched and deployed sets from files that the
 * deployer already has an application for, so the first pass does not redeploy them. run, stop,
 * suspend, resume, removeWatchedFile and removeUnstallFile all lock the instance, so a scan never
 * overlaps them. Files deleted through removeWatchedFile are kept in unstalledFiles and skipped
 * until no watched directory lists them.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.logging.Logger;
import com.fensalor.server.Config;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

final class AutoDeployer implements Runnable
{

	/** deployer */
	private J2EEDeployer deployer;

	/** log */
	private Logger log;

	/** watched directories */
	private File[] watchedDirs;

	/** deployed files */
	private Set<File> deployedFiles;

	/** watched files */
	private Map<File, Long> watchedFiles;

	/** is running? */
	private boolean running;

	/** pause flag */
	private int pauseCount;

	/** interval */
	private int interval;

	/**
	 * Files deleted through removeWatchedFile; the scan skips them so that a file still listed in
	 * a directory is not deployed again.
	 */
	private Set<File> unstalledFiles;

	/**
	 * Constructor
	 * 
	 * @param deployer
	 *            deployer
	 */
	public AutoDeployer(J2EEDeployer deployer, int interval)
	{
		this.deployer = deployer;
		this.log = deployer.getLogger();
		this.interval = interval;
		String str = deployer.getWatchedDirectories();
		// The setting is a semicolon-separated list, so "a;b" yields two directories, each
		// resolved through Config.getFile.
		StringTokenizer st = new StringTokenizer(str, ";");
		watchedDirs = new File[st.countTokens()];
		for (int i = 0; i < watchedDirs.length; i++)
		{
			watchedDirs[i] = Config.getFile(st.nextToken());
		}
		deployedFiles = Utils.newSortedSet();
		watchedFiles = Utils.newMap();
		unstalledFiles = Utils.newSet();
		this.running = true;
		this.pauseCount = 0;
		for (File dir : watchedDirs)
		{
			File[] files = dir.listFiles();
			if (files == null)
			{
				continue;
			}
			for (File file : files)
			{
				if (deployer.getApplication(file) != null)
				{
					watchedFiles.put(file, file.lastModified());
					deployedFiles.add(file);
				}
			}
		}
	}

	/**
	 * 定期扫描监视目录：卸载已删除的文件，部署新增或修改的文件
	 */
	public synchronized void run()
	{
		while (running)
		{
			try
			{
				// wait releases the monitor for up to interval milliseconds, which lets stop,
				// suspend and resume acquire it and lets stop's notify end the wait early.
				wait(interval);
			} catch (InterruptedException e)
			{
				// Ignore
			}
			if (!running)
			{
				return;
			}
			// While pauseCount is above zero the loop keeps waiting and does no scanning, so each
			// suspend needs a matching resume.
			if (pauseCount > 0)
			{
				continue;
			}
			// Entries are removed through the iterator so that deleted files can be pruned during
			// iteration without a ConcurrentModificationException.
			for (Iterator<File> it = deployedFiles.iterator(); it.hasNext();)
			{
				File f = it.next();
				if (!f.exists())
				{
					watchedFiles.remove(f);
					it.remove();
					undeploy(f);
				}
			}
			//检查是不是有已经手动删除未部署的文件，没有删除就更新unstalledFiles.
			CheckUnstalledFile();
			for (File dir : watchedDirs)
			{
				File[] files = dir.listFiles();
				if (files == null)
				{
					continue;
				}
				for (File f : files)
				{
				    if(! unstalledFiles.contains(f))
				    {
				    	deploy(f);
				    	// The timestamp is recorded even when deploy skipped the file or failed,
				    	// so an unchanged non-module or failing file is not retried until its
				    	// modification time changes.
				    	watchedFiles.put(f, f.lastModified());
				    }

				}
			}
		}
	}

	//每次检查，就删除已删除的文件项
	private void CheckUnstalledFile()
	{
		// An entry is dropped once no watched directory lists that file, so a file of the same
		// name that reappears later is deployed again.
		Iterator<File> it = null;
		if(unstalledFiles.isEmpty())
			return;
		else
			it = unstalledFiles.iterator();
	
		Set<File> removeFiles = Utils.newSet();
		
		while(it.hasNext())
		{
			File f = it.next();
			boolean found = false;
			for (File dir : watchedDirs)
			{
				File[] files = dir.listFiles();
				if(files != null && contain(files, f))
					found = true;
			}
			if(! found)
			{
				removeFiles.add(f);
			}
		}
		if(!removeFiles.isEmpty())
		{
			unstalledFiles.removeAll(removeFiles);
		}
	}

	public void stop()
	{
		synchronized (this)
		{
			running = false;
			this.notify();
		}
	}

	public void suspend()
	{
		synchronized (this)
		{
			pauseCount++;
		}
	}

	public void resume()
	{
		synchronized (this)
		{
			pauseCount--;
		}
	}

	private void deploy(File f)
	{
		Long t = watchedFiles.get(f);
		// A matching recorded time means the file was already handled: a recorded 1000 against a
		// lastModified of 1000 returns here, while 1000 against 2000 redeploys.
		if (t != null && t.longValue() == f.lastModified())
		{
			return;
		}
	
		try
		{
			ModuleType.getModuleType(f);
		} catch (InvalidModuleException e)
		{
			return;
		}
	
		// Files under the server root are deployed with their path relative to the root
		try
		{
	        String file = FileUtil.normalize(f.getPath());  //获取规范化的文件路径
	        String root = FileUtil.normalize(Config.getServerRoot().getPath());
	        // The separator check stops a sibling prefix from matching. With root "/srv", the file
	        // "/srv/apps/a.war" deploys as "apps/a.war", while "/srv2/x.war" fails at the '2' and
	        // is deployed by File alone.
	        if (file.startsWith(root) && (root.endsWith("/") || file.length() == root.length() || file.charAt(root.length()) == '/')) 
	        {
	            String m = file.substring(root.length());
	            if (m.startsWith("/")) 
	            {
	                m = m.substring(1, m.length());
	            }
	            deployer.deploy(f, m);
	        }
	        else 
	        {
	        	deployer.deploy(f);
	        }
			// The file is added only after the deployer call returns without an exception, so a
			// failed deploy is not later undeployed when the file is deleted.
			deployedFiles.add(f);
		} catch (Exception e)
		{
			log.error("Auto deploy failed", e);
		}
	}

	private void undeploy(File f)
	{
		try
		{
			deployer.undeploy(f);
		} catch (Exception e)
		{
			log.error("Auto undeploy failed", e);
		}
	}

	/**
	 * 从监视列表中移除文件并删除它，同时记入unstalledFiles
	 * 
	 * @param f
	 */
	public synchronized void removeWatchedFile(File f)
	{  
		// Only files with a recorded timestamp are removed; an unknown file leaves every set
		// unchanged and nothing is deleted.
		if(watchedFiles.containsKey(f))
	     {
	         watchedFiles.remove(f);
	         deployedFiles.remove(f);
		 unstalledFiles.add(f);
	         FileUtil.removeFile(f, true);
	     }
	}

	/**
	 * 手动删除用户自己删除的，由于没有文件句柄，没法处理，手动清理
	 *
	 * @param f
	 */
	public synchronized void removeUnstallFile(File f)
	{
		if(unstalledFiles.contains(f))
		{
			if(!unstalledFiles.remove(f))
					log.error("addWatched file failed " + f.getAbsolutePath());
		}
		return;
	}
	private boolean contain(File[] files,File f)
	{
		for(File mf: files)
		{
			if(mf.equals(f))
				return true;
		}
		return false;
	}
}
