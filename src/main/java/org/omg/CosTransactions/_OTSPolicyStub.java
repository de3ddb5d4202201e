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
 *  Stub representation of org.omg.CosTransactions.OTSPolicy
 *
 * @see org.omg.CosTransactions.OTSPolicy
 */

public class _OTSPolicyStub
	extends ObjectImpl
	implements OTSPolicy
{

	public short tpv()
	{
		InputStream __is = null;
		try
		{
			// The attribute getter is invoked under its IDL operation name; true requests a
			// response.
			__is = _invoke(_request("_get_tpv", true));
			short __result = (short)0;
			__result = OTSPolicyValueHelper.read(__is);
			return __result;
		}
		catch(ApplicationException __ex)
		{
			// Assigning the reply stream here lets finally release it. The id then goes out as
			// MARSHAL, since no user exceptions are declared.
			__is = __ex.getInputStream();
			String __id = __ex.getId();
			throw new MARSHAL(__id);
		}
		catch(RemarshalException __rm)
		{
			// On RemarshalException the request is rebuilt and sent again by calling this method
			// anew.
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
			// A remarshal request repeats the whole destroy call.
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
		// Returns a copy so the shared static ids stay unchanged.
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
		// The result must be an ObjectImpl. Taking over its delegate binds this stub to the same
		// target.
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
		// writeUTF throws if the encoded IOR is longer than 65535 bytes.
		str.writeUTF(str_ior);
	}

	//
	//  The Repository Ids for this class.
	//

	private static String[] __ids =
	{
	"IDL:omg.org/CosTransactions/OTSPolicy:1.0",
	"IDL:omg.org/CORBA/Policy:1.0"
};
	}
