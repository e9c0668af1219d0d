/*
 * Wraps a native speech recognition library: the static initialize loads it once, create obtains
 * an engine handle, and each instance method checks that handle first, returning false, null, 0 or
 * -1 while it is zero. Most calls go through a few native entry points that take a packed option,
 * with an operation number in the low 16 bits and an index or ID shifted into the high bits.
 * Grammar methods share one open-grammar slot, m_nGrammar, which is 0xFFFF when none is open, so
 * openGrammar must come before close, activate, save and add. The three detail getters decode
 * native byte buffers through ByteParser into arrays of result records.
 */
package com.fennolor;

import android.text.TextUtils;
import android.util.Log;

public class AsrEngine
{
	private static final String TAG = AsrEngine.class.getSimpleName( );

	private static final String ASR_LICENSE = "YOUR_ASR_LICENSE";
	private static final String s_strName = "hhrecReader";
	/**
	 * Load state of the native library: -1 before initialize runs, 0 if loading failed, 1 if
	 * loaded; create refuses to run unless it is 1.
	 */
	private static int s_nLoad = -1;

	public static boolean initialize( )
	{
		// An earlier attempt, success or failure, is returned as is, so a failed load is never
		// retried.
		if ( s_nLoad >= 0 )
			return s_nLoad != 0;

		try
		{
			System.loadLibrary( s_strName );
			s_nLoad = 1;
		}
		catch ( UnsatisfiedLinkError e )
		{
			// An unloadable library is logged and recorded rather than thrown, so callers only see
			// false.
			s_nLoad = 0;
			Log.d( TAG, "error:" + e.getMessage( ) );
		}
		return s_nLoad != 0;
	}

	/**
	 * Native engine handle; zero means no engine.
	 */
	private int m_hEngine;
	/**
	 * Handle of the grammar opened by openGrammar, or 0xFFFF when none is open.
	 */
	private int m_nGrammar;

	public AsrEngine( )
	{
		m_hEngine = 0;
		m_nGrammar = 0xFFFF;
	}

	/**
	 * Runs initEngine with datpath on every call, even when an engine already exists, then creates
	 * an engine only if there is no handle yet, so repeated calls keep the first handle.
	 */
	public boolean create( String sFolder, String datpath )
	{
		if ( s_nLoad <= 0 )
			return false;
		initEngine( datpath );
		if ( m_hEngine != 0 )
			return true;
		m_hEngine = createEngine( ASR_LICENSE, sFolder );
		return m_hEngine != 0;
	}

	public boolean destroy( )
	{
		if ( m_hEngine == 0 )
			return false;
		// Operation 0 releases the engine; if the native side reports failure, the handle and
		// grammar slot are kept so destroy can be called again.
		int nRes = doEngine( m_hEngine, 0 );
		if ( nRes != 0 )
			return false;
		m_hEngine = 0;
		m_nGrammar = 0xFFFF;
		return true;
	}

	/**
	 * start, stop and reset differ only in the operation number passed to doEngine (1, 2, 3); each
	 * succeeds when the native call returns 0.
	 */
	public boolean start( )
	{
		if ( m_hEngine == 0 )
			return false;
		return doEngine( m_hEngine, 1 ) == 0;
	}

	public boolean stop( )
	{
		if ( m_hEngine == 0 )
			return false;
		return doEngine( m_hEngine, 2 ) == 0;
	}

	public boolean reset( )
	{
		if ( m_hEngine == 0 )
			return false;
		return doEngine( m_hEngine, 3 ) == 0;
	}

	public boolean processData( short[] nData )
	{
		if ( m_hEngine == 0 )
			return false;
		// Null or empty audio is rejected before reaching native code.
		if ( nData == null || nData.length <= 0 )
			return false;

		return processData( m_hEngine, nData ) == 0;
	}

	public boolean setUtteranceOption( int nData, String sTag )
	{
		if ( m_hEngine == 0 )
			return false;

		// Packs operation 1 with nData in the high half, so nData 2 gives 1 + 131072 = 131073;
		// setParameter packs operation 2 the same way.
		int n = 1 + ( nData << 16 );
		return setOption( m_hEngine, n, 0, sTag ) == 0;
	}

	public boolean setParameter( int nData, int nValue )
	{
		if ( m_hEngine == 0 )
			return false;

		int n = 2 + ( nData << 16 );
		return setOption( m_hEngine, n, nValue, null ) == 0;
	}

	public float getSpeechBegin( )
	{
		if ( m_hEngine == 0 )
			return -1.0f;

		int nRes = getIntResult( m_hEngine, 1 );
		if ( nRes < 0 )
			return -1.0f;
		// The raw native value is scaled by 0.0001, so 25000 becomes 2.5; negative values are
		// reported as -1.
		return nRes * 0.0001f;
	}

	public float getSpeechEnd( )
	{
		if ( m_hEngine == 0 )
			return -1.0f;

		int nRes = getIntResult( m_hEngine, 2 );
		if ( nRes < 0 )
			return -1.0f;
		return nRes * 0.0001f;
	}

	public int getConfidence( )
	{
		if ( m_hEngine == 0 )
			return -1;

		return getIntResult( m_hEngine, 3 );
	}

	public int getWordNum( )
	{
		if ( m_hEngine == 0 )
			return 0;

		return getIntResult( m_hEngine, 4 );
	}

	public int getWordScore( int nIndex )
	{
		// Indices outside 0..0xFFFF are rejected so the index fits above the 16-bit operation;
		// index 3 gives 5 + (3 << 16) = 196613.
		if ( m_hEngine == 0 || nIndex < 0 || nIndex >= 0x10000 )
			return -1;

		int n = 5 + ( nIndex << 16 );
		return getIntResult( m_hEngine, n );
	}

	public float getWordBeginTime( int nIndex )
	{
		if ( m_hEngine == 0 || nIndex < 0 || nIndex >= 0x10000 )
			return -1.0f;

		int n = 6 + ( nIndex << 16 );
		int nRes = getIntResult( m_hEngine, n );
		// Unlike getSpeechBegin, a raw value of zero is also reported as -1.
		if ( nRes <= 0 )
			return -1.0f;
		return nRes * 0.0001f;
	}

	public float getWordEndTime( int nIndex )
	{
		if ( m_hEngine == 0 || nIndex < 0 || nIndex >= 0x10000 )
			return -1.0f;

		int n = 7 + ( nIndex << 16 );
		int nRes = getIntResult( m_hEngine, n );
		if ( nRes <= 0 )
			return -1.0f;
		return nRes * 0.0001f;
	}

	public int getResultCount( )
	{
		if ( m_hEngine == 0 )
			return 0;

		return getIntResult( m_hEngine, 8 );
	}

	public boolean loadGrammar( String sGrammar, int nLangID, boolean bPinYin )
	{
		if ( m_hEngine == 0 )
			return false;

		if ( TextUtils.isEmpty( sGrammar ) || nLangID < 0 || nLangID >= 0x10000 )
			return false;

		// The language ID sits in the low 16 bits and the pinyin flag in bit 16, so language 5
		// with pinyin gives 65541.
		int nID = nLangID + ( ( bPinYin ? 1 : 0 ) << 16 );
		return loadGrammar( m_hEngine, sGrammar, nID ) == 0;
	}

	public String getWordStr( int nIndex )
	{
		if ( m_hEngine == 0 || nIndex < 0 || nIndex >= 0x10000 )
			return null;
		
		// String results use their own operation numbers: 1 with the word index packed above it, 2
		// for the first word, 3 for the utterance path.
		int n = 1 + ( nIndex << 16 );
		return getStrResult( m_hEngine, n );
	}
	
	public String getFirstWordStr( )
	{
		if ( m_hEngine == 0 )
			return null;
		
		return getStrResult( m_hEngine, 2 );
	}
	
	public String getUtterancePath( )
	{
		if ( m_hEngine == 0 )
			return null;
		return getStrResult( m_hEngine, 3 );
	}
	
	public boolean openGrammar( String sFile )
	{
		if ( m_hEngine == 0 )
			return false;
		// Only one grammar may be open at a time; a second open fails until closeGrammar succeeds.
		if ( m_nGrammar != 0xFFFF )
			return false;
		if ( TextUtils.isEmpty( sFile ) )
			return false;
		
		// Operation 0 opens the file and returns the new grammar handle, with 0xFFFF meaning
		// failure.
		m_nGrammar = doGrammar( m_hEngine, 0, sFile );
		return m_nGrammar != 0xFFFF;
	}
	
	public boolean closeGrammar( )
	{
		if ( m_hEngine == 0 )
			return false;
		if ( m_nGrammar == 0xFFFF )
			return false;
		
		// Close, activate and save use operations 1, 2 and 3 with the open grammar handle in the
		// high half.
		int n = 1 + ( m_nGrammar << 16 );
		
		int nRes = doGrammar( m_hEngine, n, null );

		// The slot is freed only on success, so a failed close leaves the grammar usable.
		if ( nRes == 0 )
			m_nGrammar = 0xFFFF;
		
		return nRes == 0;
	}
	
	public boolean activateGrammar( )
	{
		if ( m_hEngine == 0 )
			return false;
		if ( m_nGrammar == 0xFFFF )
			return false;
		
		int n = 2 + ( m_nGrammar << 16 );
		
		int nRes = doGrammar( m_hEngine, n, null );
		return nRes == 0;
	}
	
	public boolean saveGrammar( String sFile )
	{
		if ( m_hEngine == 0 )
			return false;
		if ( m_nGrammar == 0xFFFF )
			return false;
		if ( TextUtils.isEmpty( sFile ) )
			return false;
		
		int n = 3 + ( m_nGrammar << 16 );
		int nRes = doGrammar( m_hEngine, n, sFile );
		return nRes == 0;
	}
	
	public boolean addGrammar( int nOption, String sGrammar, int nLangID, boolean bPinYin )
	{
		if ( m_hEngine == 0 )
			return false;
		if ( m_nGrammar == 0xFFFF )
			return false;
		if ( nLangID < 0 || nLangID >= 0x10000 )
			return false;
		
		int n = nLangID + ( ( bPinYin ? 1 : 0 ) << 16 );
		// Unlike loadGrammar, sGrammar is passed on even when null or empty, and nOption goes to
		// native code unpacked.
		int nRes = addGrammar( m_hEngine, m_nGrammar, nOption, sGrammar, n );
		return nRes == 0;
	}
	
	public static class WordScore
	{
		public String mWord;
		public int mScore;
		public int mReason;
		public float mBeginTime;
		public float mEndTime;
		public boolean isUse;
	}
	public WordScore[] getWordScoreDetail( )
	{
		if ( m_hEngine == 0 )
			return null;
		
		// Buffer layout: a little-endian 4-byte record count, then records of four 4-byte
		// integers, each record followed by a zero-terminated string.
		byte[] bDetail = getDetail( m_hEngine, 1 );
		
		if ( bDetail == null || bDetail.length <= 4 )
			return null;
		
		// Each record needs at least 16 bytes of integers plus one character and its terminator,
		// 18 bytes, so a 40-byte buffer allows at most (40 - 4) / 18 = 2 records; a larger count
		// is rejected.
		int nMaxCount = ( bDetail.length - 4 ) / 18;
		ByteParser bp = new ByteParser( bDetail );
		int nCount = bp.getInt( 0 );
		if ( nCount <= 0 || nCount > nMaxCount )
			return null;
		
		int nOffset = 4;
		WordScore[] p = new WordScore[nCount];
		for ( int i = 0; i < nCount; i ++ )
		{
			p[i] = new WordScore();
			int nSkip = createWordScore( p[i], bp, nOffset );
			// A malformed record discards the whole result instead of returning a partial array.
			if ( nSkip <= 0 )
				return null;
			
			nOffset += nSkip;
		}
		
		return p;
	}
	
	public static class PinyinScore
	{
		public String mPinYin;
		public int mWordIndex;
		public int mScore;
		public float mBeginTime;
		public float mEndTime;
	}
	
	public PinyinScore[] getPinyinScoreDetail( )
	{
		if ( m_hEngine == 0 )
			return null;
		
		// Same layout as the word detail, but the word index comes first, before the times.
		byte[] bDetail = getDetail( m_hEngine, 2 );
		
		if ( bDetail == null || bDetail.length <= 4 )
			return null;
		
		int nMaxCount = ( bDetail.length - 4 ) / 18;
		ByteParser bp = new ByteParser( bDetail );
		int nCount = bp.getInt( 0 );
		if ( nCount <= 0 || nCount > nMaxCount )
			return null;
		
		int nOffset = 4;
		PinyinScore[] p = new PinyinScore[nCount];
		for ( int i = 0; i < nCount; i ++ )
		{
			p[i] = new PinyinScore();
			int nSkip = createPinyinScore( p[i], bp, nOffset );
			if ( nSkip <= 0 )
				return null;
			
			nOffset += nSkip;
		}
		
		return p;
	}
	
	public static class PhoneScore
	{
		public int mPinyinIndex;
		public int mWordIndex;
		public int mScore;
		public float mBeginTime;
		public float mEndTime;
		public String mPhone;
	}
	
	public PhoneScore[] getPhoneScoreDetail( )
	{
		if ( m_hEngine == 0 )
			return null;
		
		byte[] bDetail = getDetail( m_hEngine, 3 );
		
		if ( bDetail == null || bDetail.length <= 4 )
			return null;
		
		// Phone records carry five integers, so the smallest record is 20 + 2 = 22 bytes.
		int nMaxCount = ( bDetail.length - 4 ) / 22;
		ByteParser bp = new ByteParser( bDetail );
		int nCount = bp.getInt( 0 );
		if ( nCount <= 0 || nCount > nMaxCount )
			return null;
		
		int nOffset = 4;
		PhoneScore[] p = new PhoneScore[nCount];
		for ( int i = 0; i < nCount; i ++ )
		{
			p[i] = new PhoneScore();
			int nSkip = createPhoneScore( p[i], bp, nOffset );
			if ( nSkip <= 0 )
				return null;
			
			nOffset += nSkip;
		}
		
		return p;
	}
	
	/**
	 * Decodes one record at nOffset and returns the bytes it used. It returns -1 if fewer than 18
	 * bytes remain, and 0 if the string is empty or unterminated; the caller treats both as
	 * failure. A 3-byte word uses 16 + 3 + 1 = 20 bytes.
	 */
	private int createWordScore( WordScore ws, ByteParser bp, int nOffset )
	{
		if ( nOffset < 0 || ( nOffset + 17 ) >= bp.getMaxLength() )
			return -1;
		
		int nBegin = bp.getInt( nOffset + 0 );
		int nEnd = bp.getInt( nOffset + 4 );
		int nScore = bp.getInt( nOffset + 8 );
		int nReason = bp.getInt( nOffset + 12 );
		ws.mBeginTime = nBegin * 0.0001f;
		ws.mEndTime = nEnd * 0.0001f;
		ws.mScore = nScore;
		ws.mReason = nReason;
		
		int nLength = bp.parseStringLength( nOffset + 16 );
		if ( nLength <= 0 )
			return 0;
		ws.mWord = bp.getString( nOffset + 16, nLength );
		return 16 + nLength + 1;
	}
	
	private int createPinyinScore( PinyinScore ps, ByteParser bp, int nOffset )
	{
		if ( nOffset < 0 || ( nOffset + 17 ) >= bp.getMaxLength() )
			return -1;
		int nIndex = bp.getInt( nOffset + 0 );
		int nBegin = bp.getInt( nOffset + 4 );
		int nEnd = bp.getInt( nOffset + 8 );
		int nScore = bp.getInt( nOffset + 12 );
		ps.mWordIndex = nIndex;
		ps.mBeginTime = nBegin * 0.0001f;
		ps.mEndTime = nEnd * 0.0001f;
		ps.mScore = nScore;
		
		int nLength = bp.parseStringLength( nOffset + 16 );
		if ( nLength <= 0 )
			return 0;
		ps.mPinYin = bp.getString( nOffset + 16, nLength );
		return 16 + nLength + 1;
	}
	
	private int createPhoneScore( PhoneScore ps, ByteParser bp, int nOffset )
	{
		// Needs 22 bytes from nOffset: five integers plus at least one character and its
		// terminator.
		if ( nOffset < 0 || ( nOffset + 21 ) >= bp.getMaxLength() )
			return -1;
		
		int nWordIndex = bp.getInt( nOffset + 0 );
		int nPinyinIndex = bp.getInt( nOffset + 4 );
		int nBegin = bp.getInt( nOffset + 8 );
		int nEnd = bp.getInt( nOffset + 12 );
		int nScore = bp.getInt( nOffset + 16 );
		ps.mBeginTime = nBegin * 0.0001f;
		ps.mEndTime = nEnd * 0.0001f;
		ps.mWordIndex = nWordIndex;
		ps.mPinyinIndex = nPinyinIndex;
		ps.mScore = nScore;
		
		int nLength = bp.parseStringLength( nOffset + 20 );
		
		if ( nLength <= 0 )
			return 0;
		
		ps.mPhone = bp.getString( nOffset + 20, nLength );
		return 20 + nLength + 1;
	}
	
	private static native int initEngine( String path );
	private static native int createEngine( String sLicense, String sFolder );
	private static native int doEngine( int hEngine, int nOption );
	private static native int processData( int hEngine, short[] nData );
	private static native int setOption( int hEngine, int nOption, int nParam, String sText );
	private static native int getIntResult( int hEngine, int nOption );
	private static native int loadGrammar( int hEngine, String sGrammar, int nID );
	private static native String getStrResult( int hEngine, int nOption );
	private static native int doGrammar( int hEngine, int nOption, String sFile );
	private static native int addGrammar( int hEngine, int nGrammar, int nOption, String sGrammar, int nID );
	private static native byte[] getDetail( int hEngine, int nOption );
	/**
	 * Needs no engine handle, but the library must already be loaded by initialize, or the call
	 * throws UnsatisfiedLinkError.
	 */
	public static native String getVersion( );
}
