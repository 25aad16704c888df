/*
 * Configures a threaded post that hands the work to a single SBTT017S1 sub-poster returned by
 * getPosters. The constructor keeps the run going after errors, turns off aliasing, splits
 * connections and starts with private transactions on. initialize switches back to the shared
 * transaction when at most one thread runs. The account range is passed through the fromaccount
 * and toaccount properties.
 */
package com.fs.sba.post;

import com.fs.bean.misc.Trace;
import com.fs.dev.post.SubPostTemplate;
import com.fs.sba.sub.SBTT017S1;
import com.fs.sba.template.SBAPost;

import java.sql.SQLException;
import java.util.Map;

public class SBTT017 extends SBAPost
{
	
	public SBTT017()
	{
		super("SBTT017");
		setSection("SBAV");
		setCenterSection("REFERENCE");
		setGlobalSection(null);
	    setProgram("SBTT017");
	    // These flags are set before initialize, which can still override the private-transaction
	    // flag once the thread count is known.
	    setTerminateWhenError(false);
	    setUsingAlias(false);
	    setSplitConnection(true);
	    setPrivateTransaction(true);
	}
	
	public static void main(String args[])
	{
		try
		{
			if (args.length>0)
			{
				SBTT017 poster = new SBTT017();
				poster.setConnectionPool(false);
				poster.mainpost(args);
			}
			else
				usage();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace(System.err);
			System.err.println("ERROR CODE : "+ex.getErrorCode());
			System.exit(1);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace(System.err);
			System.exit(1);
		}
		System.exit(0);
	}
	
	public static void usage()
	{
		usage(SBTT017.class);
		usageInfo();
	}

	public static void usageInfo()
	{
		SBAPost.usageInfo();
		System.out.println("\t-fromaccount\tFrom Account");
		System.out.println("\t-toaccount\tTo Account");
	}

	public String fetchVersion() {
		return super.fetchVersion()+SBTT017.class+"=$Revision: FS-20140131-134050 $\n";
	}

	public String getFromaccount()
	{
		return getProperty("fromaccount");
	}
	
	public String getInformation()
	{
		return "Post of SBTP017";
	}

	public SubPostTemplate[] getPosters()
	{
		// Each call creates a new sub-poster instance.
		return new SBTT017S1[]{new SBTT017S1()};
	}

	public String getToaccount()
	{
		return getProperty("toaccount");
	}

	/**
	 * Runs after the thread count is set, so the transaction mode depends on it; a count of 0 is
	 * treated like 1.
	 */
	public void initialize(Map transientVar) throws Exception
	{
		// a single thread runs in the shared transaction
		if(getThreadCount() <= 1)
			setPrivateTransaction(false);
		// Logs which transaction mode the run actually uses.
		Trace.info(this,"private transaction = " + isPrivateTransaction());
	}

	public void setFromaccount(String fromaccount)
	{
		this.setProperty("fromaccount",fromaccount);
	}

	public void setToaccount(String toaccount)
	{
		this.setProperty("toaccount",toaccount);
	}

}
