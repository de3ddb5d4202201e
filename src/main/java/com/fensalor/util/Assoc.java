/*
 * An intrusive hash map in which each value is an Entry subclass that carries its own key, hash,
 * chain link and owning map, so no wrapper objects are allocated. An entry belongs to at most one
 * map at a time: put rejects owned entries, and removal, replacement and clear reset the owner.
 * Null keys are stored under a private sentinel. first and next walk the buckets from the highest
 * index down.
 */
package com.fensalor.util;

public class Assoc<K,E extends com.fensalor.util.Assoc.Entry> {
	public static class Entry
	{
		/**
		 * Set to the map holding this entry, or null while it is free to be put into a map.
		 */
		Assoc	owner;
		Object	key;
		int		hash;
		Entry	next;

		public Object getKey()
		{
			return unmaskNull( key );
		}
	}

	static final int DEFAULT_INITIAL_CAPACITY = 16;
	static final int MAXIMUM_CAPACITY = 1024 * 1024 * 1024;
	static final float DEFAULT_LOAD_FACTOR = 0.75f;

	/**
	 * The length is always a power of two, so indexFor can mask instead of taking a remainder.
	 */
	Entry[] table;
	int size;
	int threshold;
	final float loadFactor;

	public Assoc(int initialCapacity, float loadFactor)
	{
		if( initialCapacity < 0 )
			throw new IllegalArgumentException( "Illegal initial capacity: " + initialCapacity );
		if( initialCapacity > MAXIMUM_CAPACITY ) 
			initialCapacity = MAXIMUM_CAPACITY;
		if( loadFactor <= 0 || Float.isNaN( loadFactor ) )
			throw new IllegalArgumentException( "Illegal load factory: " + loadFactor );

		// Rounds up to a power of two; for example, 20 gives capacity 32 and, at load factor 0.75,
		// threshold 24.
		int capacity = 1;
		while( capacity < initialCapacity )
			capacity <<= 1;

		this.loadFactor	= loadFactor;
		this.threshold	= (int)( capacity * loadFactor );
		this.table		= new Entry[capacity];
	}

	public Assoc(int initialCapacity)
	{
		this( initialCapacity, DEFAULT_LOAD_FACTOR );
	}

	public Assoc()
	{
		this.loadFactor	= DEFAULT_LOAD_FACTOR;
		this.threshold	= (int)(DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
		this.table		= new Entry[DEFAULT_INITIAL_CAPACITY];
	}

	public static <K,V extends Entry>	Assoc<K,V> make()
	{
		return new Assoc<K,V>();
	}

	/**
	 * A sentinel that stands in for a null key, so lookups can call hashCode and equals on the
	 * key.
	 */
	static final Object NULL_KEY  = new Object();

	static <T> T maskNull( T key )
	{
		return ( key == null ? (T)NULL_KEY : key );
	}

	static <T> T	unmaskNull( T key )
	{
		return ( key == NULL_KEY ? null : key );
	}

	static int hash( Object x )
	{
		// Mixes the high bits of hashCode into the low bits, because indexFor keeps only the low
		// bits.
		int h = x.hashCode();

		h += ~(h << 9);
		h ^=  (h >>> 14);
		h +=  (h << 4);
		h ^=  (h >>> 10);

		return h;
	}

	static boolean eq( Object x, Object y )
	{
		// x is always a masked key here, so it is never null.
		return x == y || x.equals( y );
	}

	static int indexFor( int h, int length )
	{
		return h & ( length - 1 );
	}

	public int size()
	{
		return this.size;
	}

	public boolean isEmpty()
	{
		return this.size == 0;
	}

	public E get( Object key )
	{
		Object k = maskNull( key );
		int hash = hash( k );
		int i = indexFor( hash, table.length );
		Entry e = table[ i ];
		while( e != null ) {
			if( e.hash == hash && eq( k, e.key ) )
				return (E)e;
			e = e.next;
		}
		return null;
	}

	public boolean containsKey( Object key )
	{
		Object k = maskNull( key );
		int hash = hash( k );
		int i = indexFor( hash, table.length );
		Entry e = table[ i ];
		while( e != null ) {
			if( e.hash == hash && eq( k, e.key ) )
				return true;
			e = e.next;
		}
		return false;
	}

	public E put( K key, E value )
	{
		// Entries already in a map are refused, because their links would be corrupted.
		if( value.owner != null )
			throw new IllegalArgumentException();

		Object k = maskNull( key );
		int hash = hash( k );
		int i = indexFor( hash, table.length );
		Entry prev = null;
		Entry e = table[ i ];
		while( e != null ) {
			// On a match, the new entry takes the old entry's place in the chain, the old one is
			// detached and returned, and size is unchanged.
			if( e.hash == hash && eq( k, e.key ) ) {
				value.owner = this;
				value.key   = k;
				value.hash  = hash;
				value.next  = e.next;

				e.owner = null;
				e.key   = null;
				e.next  = null;

				if( prev == null )
					table[i] = (Entry)value;
				else
					prev.next = (Entry)value;

				return (E)e;
			}
			prev = e;
			e = e.next;
		}

		value.owner = this;
		value.key   = k;
		value.hash  = hash;
		// A new entry is inserted at the head of its bucket.
		value.next  = table[i];

		table[i] = (Entry)value;

		// The size before the increment is compared, so growth happens on the put after the count
		// reaches threshold; at 24, the 25th put doubles 32 to 64.
		if( size++ >= threshold )
			resize( 2 * table.length );

		return null;
	}

	private void resize( int newCapacity )
	{
		if( table.length == MAXIMUM_CAPACITY ) {
			// At the largest capacity, the threshold is raised so that no further resize is
			// attempted.
			threshold = Integer.MAX_VALUE;
			return;
		}

		Entry[] newTable = new Entry[newCapacity];

		transfer( newTable );
		
		table = newTable;

		threshold = (int)( newCapacity * loadFactor );
	}

	private void transfer( Entry[] newTable )
	{
		Entry[] src = table;

		int newCapacity = newTable.length;
		for( int j = 0 ; j < src.length; j++ ) {
			Entry	e = src[j];
			if( e != null ) {
				src[j] = null;
				do {
					Entry	next = e.next;
					// Uses the stored hash, so keys are not rehashed; head insertion reverses each
					// chain's order.
					int	i = indexFor( e.hash, newCapacity );
					e.next = newTable[i];
					newTable[i] = e;
					e = next;
				} while( e != null );
			}
		}
	}

	public E remove( Object key )
	{
		Object k = maskNull( key );
		int hash = hash( k );
		int i = indexFor( hash, table.length );
		Entry prev = null;
		Entry e = table[ i ];
		while( e != null ) {
			if( e.hash == hash && eq( k, e.key ) ) {
				size--;
				if( prev == null )
					table[i] = e.next;
				else
					prev.next = e.next;
				e.owner = null;
				e.key   = null;
				e.next  = null;

				return (E)e;
			}
			prev = e;
			e = e.next;
		}
		return null;
	}

	/**
	 * Matches by identity, not by key equality, and throws if the entry belongs to another map or
	 * to none.
	 */
	public E remove( E e )
	{
		if( e.owner != this )
			throw new IllegalArgumentException();

		int i = indexFor( e.hash, table.length );
		Entry prev = null;
		Entry cur = table[ i ];
		while( cur != null ) {
			if( cur == e ) {
				size--;
				if( prev == null )
					table[i] = e.next;
				else
					prev.next = e.next;

				e.owner = null;
				e.key   = null;
				e.next  = null;

				return e;
			}
			prev = cur;
			cur = cur.next;
		}
		return null;
	}

	public void clear()
	{
		Entry[] tab = table;
		for( int i = 0; i < tab.length; i++ ) {
			Entry	e = tab[i];
			tab[i] = null;
			while( e != null ) {
				Entry	next = e.next;
				// Each entry is detached so it can be put into a map again.
				e.owner	= null;
				e.key	= null;
				e.next	= null;
				e = next;
			}
		}
		size = 0;
	}

	public E first()
	{
		Entry e = null;
		if( size != 0 ) {
			Entry[] tab = table;
			int i = tab.length;
			// Starts from the highest bucket, which is the order next continues in.
			while( --i >= 0 ) {
				if( ( e = tab[i] ) != null )
					break;
			}
		}
		return (E)e;
	}

	/**
	 * Continues down e's chain, then lower buckets; the bucket index comes from the current table
	 * length, so a resize between calls breaks the walk.
	 */
	public E next( Entry e )
	{
		if( e == null )
			return null;

		Entry tab[] = table;
		// bucket of the current entry; continue scanning downwards from it
		int i = indexFor( e.hash, tab.length );
		e = e.next;
		while( e == null && --i >= 0 )
			e = tab[ i ];

		return (E)e;
	}
}
