package org.omg.CosTransactions;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyHelper;
import org.omg.CORBA.PolicyTypeHelper;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;

/**
 *  Stub representation of org.omg.CosTransactions.NonTxTargetPolicy
 *
 * @see org.omg.CosTransactions.NonTxTargetPolicy
 */

public class _NonTxTargetPolicyStub
	extends ObjectImpl
	implements NonTxTargetPolicy
{

	public short tpv()
	{
		InputStream __is = null;
		try
		{
			// The attribute is read through its IDL getter operation; true asks for a reply.
			__is = _invoke(_request("_get_tpv", true));
			short __result = (short)0;
			__result = NonTxTargetPolicyValueHelper.read(__is);
			return __result;
		}
		catch(ApplicationException __ex)
		{
			// Keeping the reply stream in __is lets the finally block release it. The reported id
			// is turned into MARSHAL because this operation declares no user exceptions.
			__is = __ex.getInputStream();
			String __id = __ex.getId();
			throw new MARSHAL(__id);
		}
		catch(RemarshalException __rm)
		{
			// A RemarshalException means the request has to be sent again, so the whole call is
			// reissued with a fresh request.
			return tpv(		);
		}
		finally
		{
			_releaseReply(__is);
		}
	}

	public int policy_type()
	{
		InputStream __is = null;
		try
		{
			__is = _invoke(_request("_get_policy_type", true));
			int __result = (int)0;
			__result = PolicyTypeHelper.read(__is);
			return __result;
		}
		catch(ApplicationException __ex)
		{
			__is = __ex.getInputStream();
			String __id = __ex.getId();
			throw new MARSHAL(__id);
		}
		catch(RemarshalException __rm)
		{
			return policy_type(		);
		}
		finally
		{
			_releaseReply(__is);
		}
	}

	public Policy copy()
	{
		InputStream __is = null;
		try
		{
			__is = _invoke(_request("copy", true));
			Policy __result = null;
			__result = PolicyHelper.read(__is);
			return __result;
		}
		catch(ApplicationException __ex)
		{
			__is = __ex.getInputStream();
			String __id = __ex.getId();
			throw new MARSHAL(__id);
		}
		catch(RemarshalException __rm)
		{
			return copy(		);
		}
		finally
		{
			_releaseReply(__is);
		}
	}

	public void destroy()
	{
		InputStream __is = null;
		try
		{
			__is = _invoke(_request("destroy", true));
		}
		catch(ApplicationException __ex)
		{
			__is = __ex.getInputStream();
			String __id = __ex.getId();
			throw new MARSHAL(__id);
		}
		catch(RemarshalException __rm)
		{
			// Retries the whole call when the ORB asks for remarshalling.
			destroy(		);
		}
		finally
		{
			_releaseReply(__is);
		}
	}

	/**
	 * Return the repository id(s) for this
	 * object.
	 */

	public String[] _ids()
	{
		// Cloned so callers cannot alter the shared static list.
		return (String[])__ids.clone();
	}

	/**
	 * Read the IOR string and create an
	 * object reference. The partial object references
	 * are then converted to an object reference by
	 * setting the delegate.
	 *
	 * @param str The stream to read the stringified object reference from.
	 * @exception java.io.IOException if the stream cannot be read.
	 */

	private void readObject(java.io.ObjectInputStream str)
		throws java.io.IOException
	{
		String str_ior = str.readUTF();
		// The cast assumes the resolved reference is an ObjectImpl. The stub adopts its delegate
		// so it addresses the same remote object.
		org.omg.CORBA.Object obj =	com.fensalor.corba.ORBManager.getORB().string_to_object (str_ior);
		_set_delegate (((org.omg.CORBA.portable.ObjectImpl) obj)._get_delegate());
	}

	/**
	 * Convert the object reference to an IOR string and
	 * write to the stream.
	 *
	 * @param str The stream to write the stringified object reference to.
	 * @exception java.io.IOException if the stream cannot be written.
	 */

	private void writeObject(java.io.ObjectOutputStream str)
		throws java.io.IOException
	{
		org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init((String [])null, (java.util.Properties) null);
		String str_ior;
		try
		{
			str_ior = orb.object_to_string (this);
		}
		finally
		{
			orb.destroy();
		}
		// writeUTF fails for an IOR whose encoded form exceeds 65535 bytes.
		str.writeUTF(str_ior);
	}

	//
	//  The Repository Ids for this class.
	//

	private static String[] __ids =
	{
	"IDL:omg.org/CosTransactions/NonTxTargetPolicy:1.0",
	"IDL:omg.org/CORBA/Policy:1.0"
};
	}
