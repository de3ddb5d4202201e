package org.omg.CosTransactions;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/**
 * Class VoteHolder Wraps an instance of the Vote, allowing it to 
 * be used as an output and return parameter.
 */

public final class VoteHolder 
	implements Streamable
{

	/**
	 * Holds a Vote value that can be
	 * read or written by the ORB.
	 */
	public Vote value = null;

	/**
	 * Constructs an VoteHolder
	 * with a null value.  This
	 * instance can be passed as an
	 * argument to an IDL method call
	 * that has a parameter declared with
	 * the IDL inout or out keywords.
	 */

	public VoteHolder()
	{

	}

	/**
	 * Constructs an VoteHolder
	 * with the Vote argument as
	 * the initial value.
	 */
	public VoteHolder(Vote initial)
	{
		value = initial;
	}

	/**
	 * Reads an Vote value from the
	 * Portable InputStream given as
	 * the argument.
	 *
	 * @param input 	the CDR input
	 * stream to read the value from.
	 */
	@Override
	public void _read(InputStream input)
	{
		// Replaces any value held before, so the holder always reflects the last read.
		value = VoteHelper.read(input);
	}

	/**
	 * Writes the Vote held in
	 * this VoteHolder to the  
	 * Portable OutputStream given 
	 * as the argument.
	 *
	 * @param output	the CDR output
	 * stream that the value is to
	 * be written to.
	 */
	@Override
	public void _write(OutputStream output)
	{
		// Writes whatever value holds at this moment, so an out or inout value must be set first.
		VoteHelper.write(output, value);
	}

	/**
	 * Returns the Portable TypeCode 
	 * for the Vote.
	 * @return the typecode of the 
	 * Vote.
	 */

	@Override
	public  TypeCode _type()
	{
		// The type comes from the helper alone, so it is valid even while value is null.
		return VoteHelper.type();
	}
}
