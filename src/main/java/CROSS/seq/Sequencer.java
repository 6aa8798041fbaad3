package CROSS.seq;

/** This Sequencer class allows constructing a sequence of values between the <code>start</code> and
* <code>stop</code> values provided to the constructor.
* <p>
* This is particularly useful when multiple threads that each need a block of values between <code>start</code> 
* and <code>stop</code> values must access unique values.
*/
public class Sequencer
{
	//----------------------//
	//---   data members ---//
	//----------------------//
	int seq;
	/**
	 * Inclusive upper bound; next() returns values up to and including stop.
	 */
	int stop;

	public final static int OUT_OF_RANGE = -1;
	//----------------------//
	//---  constructors  ---//
	//----------------------//
	/** Constructor.
	*
	* @param iStart	- Start value.
	* @param iStop	- Stop value.
	*/
	public Sequencer(int iStart, int iStop)
	{
		seq = iStart;
		stop = iStop;
	}


	public synchronized int next()
	{
		// Once seq passes stop, OUT_OF_RANGE is returned from then on. A start of -1 would be
		// indistinguishable from OUT_OF_RANGE. If stop is Integer.MAX_VALUE, seq overflows to
		// negative and values repeat.
		return (seq > stop) ? OUT_OF_RANGE : seq++;
	}
}//~class
