package com.selletor.uclient.codec;

/**
 * Packet loss concealment for G.711: good frames go through a history buffer with a MAX_OLA_LEN
 * delay, and lost frames are rebuilt by repeating the last detected pitch period. Initialize must
 * succeed before either public method does anything.
 */
public class G711PLC {
	// Max ptime of the codec.
	public final static int	PTIME_MAX	= 80;

	// Default Parameters
	public final static int	DEFAULT_FRAMESZ						= PTIME_MAX * 2; /* Default frame size (unit:sample)        */
	/**
	 * With PTIME_MAX = 80 this is 240 samples; the buffer maxima below are sized from it.
	 */
	public final static int	DEFAULT_MAX_PITCH_LEN				= PTIME_MAX * 3;
	public final static int	DEFAULT_MIN_PITCH_LEN				= PTIME_MAX * 1;
	public final static int	DEFAULT_INITIAL_SEARCH_INTERVAL		= 1;
	public final static int	DEFAULT_CORRELATION_LEN				= PTIME_MAX * 4;
	public final static int	DEFAULT_MIN_CORRELATION_POWER		= 500;
	public final static int	DEFAULT_ADDITIONAL_OLA_LEN			= 64;

	// Parameters
	protected int	MIN_PITCH_LEN;				/* Minimum pitch period (unit:sample)                  */
	protected int	MAX_PITCH_LEN;				/* Maximum pitch period (unit:sample)                  */
	protected int	INITIAL_SEARCH_INTERVAL;	/* Initial search interval of auto-correlation method  */
	protected int	CORRELATION_LEN;			/* Number of samples used in auto-correlation method   */
	protected float	ATTENUATION_RATIO;			/* Attenuation ratio when concealment signal is output */
	protected int	MIN_CORRELATION_POWER;		/* Min thresholds for correlation calculation          */
	protected float[] m_LastQuarterWavLen;
	protected Short	overlapbuf;
	protected int	ADDITIONAL_OLA_LEN;			/* Arg of Ola used after the 2nd frame of consecutive loss */
	protected int	PITCH_DETECTION_RANGE;
	protected int	m_DetectedPitchLen;
	protected int	m_OverlapLen;
	protected int	m_PitchBufOffset;
	protected int	m_PitchBufLen;
	protected int	m_LostFrameSeqNum;
	protected int	MAX_OLA_LEN;
	protected int	HISTORY_BUF_LEN;
	protected int	FRAMESZ;

	protected int	m_PitchBufBegin; // Used only in a function(position of first terminal)
	protected int	m_PitchBufEnd;   // position of terminal valuable in the m_PitchBuffer
	protected boolean	m_bInitialized;
	protected float[] m_PitchBuffer;
	protected short[] m_HistoryBuffer;
	public final static int		PLC_MODE_DISABLE		= ( 0 );
	public final static int		PLC_MODE_PRE_PACKET		= ( 1 );
	public final static int		PLC_MODE_G711A1			= ( 2 );	
	
	
	
	/**
	 * 3*240*4 + 240 = 3120 samples, so the history buffer can hold three periods of the largest
	 * pitch (240*4 = 960) plus one OLA tail.
	 */
	public final static int		HISTORY_BUF_LEN_MAX	= ( 3*DEFAULT_MAX_PITCH_LEN*4 +
														DEFAULT_MAX_PITCH_LEN );
	public final static int		MAX_PITCH_LEN_MAX	= ( DEFAULT_MAX_PITCH_LEN*4 );
	public final static int		MAX_OLA_LEN_MAX		= ( DEFAULT_MAX_PITCH_LEN );	

	/**
	 * Buffers are allocated at their maximum size, so Initialize only changes the lengths in use.
	 */
	public G711PLC () {
		m_PitchBuffer = new float[HISTORY_BUF_LEN_MAX];
		m_LastQuarterWavLen = new float[MAX_OLA_LEN_MAX];
		m_HistoryBuffer = new short[HISTORY_BUF_LEN_MAX];
		m_bInitialized = false;
	}

	public void StoreGoodFrame (short[] speech, int speech_offset) {
		if( m_bInitialized == false )
			return;
		// The first good frame after a loss is cross-faded from the concealment signal; the fade
		// grows by ADDITIONAL_OLA_LEN for each extra lost frame and is capped at FRAMESZ.
		if( m_LostFrameSeqNum != 0 ) { /* When state has recently changed Lost -> Good */
			short[] overlapbuf = new short[DEFAULT_FRAMESZ*4];
			// Example: m_OverlapLen 40, three lost frames, ADDITIONAL_OLA_LEN 64 gives 40 + 2*64 =
			// 168, capped to FRAMESZ if that is smaller.
			int olen = m_OverlapLen + (m_LostFrameSeqNum-1)*ADDITIONAL_OLA_LEN;
			if( olen > FRAMESZ)
				olen = FRAMESZ;
			LoadFrameFromPitchBuf( overlapbuf, 0, olen  );
			ExecOLARightAfterLoss( speech, speech_offset, overlapbuf, 0, olen );
			m_LostFrameSeqNum = 0;
		}
		// The frame is written back in place, delayed by MAX_OLA_LEN, so the caller always gets
		// output from the history buffer and not its input.
		StoreFrameInHistoryBuf( speech, speech_offset );
	}

	/* ExecPLC : execute a packet loss concealment                     */
	/* Calling condition: Initialize is called already                 */
	/* Fills FRAMESZ samples of speech from speech_offset with the     */
	/* concealment signal                                              */
	public void ExecPLC (short[] speech, int speech_offset) {

		int offset;

		// Overlap data taken from the pitch buffer
		short[] LocalBufOnPS = new short[MAX_OLA_LEN_MAX];

		if( m_bInitialized == false ){
			return;
		}
		switch ( m_LostFrameSeqNum )
		{
		case 0: /* 1st frame */
			/* History buffer -> pitch buffer */
			CopySF( m_HistoryBuffer, 0, m_PitchBuffer, 0, HISTORY_BUF_LEN );
			/* Detection of model pitch length */
			m_DetectedPitchLen = DetectPitch();
			// Example: a pitch of 160 gives an overlap of 40 samples.
			m_OverlapLen = m_DetectedPitchLen >> 2; // a quarter of the pitch length
			/* Get terminal part len */
			CopyFF( m_PitchBuffer, m_PitchBufEnd - m_OverlapLen, m_LastQuarterWavLen, 0, m_OverlapLen );
			/* Update the Pitch Buffer parameters used in LoadFrameFromPitchBuf(); */
			m_PitchBufOffset = 0;
			m_PitchBufLen = m_DetectedPitchLen;
			// Only the last m_PitchBufLen samples before m_PitchBufEnd are looped when frames are
			// loaded.
			m_PitchBufBegin = m_PitchBufEnd - m_PitchBufLen; // Use in a function
			/* overlap add */
			ExecOLA( m_LastQuarterWavLen, 0,  m_PitchBuffer, m_PitchBufBegin-m_OverlapLen,  m_PitchBuffer, m_PitchBufEnd-m_OverlapLen, m_OverlapLen );
			/* Return the 1st frame including OLAed part */
			CopyFS( m_PitchBuffer, m_PitchBufEnd-m_OverlapLen, m_HistoryBuffer, HISTORY_BUF_LEN - m_OverlapLen, m_OverlapLen );
			LoadFrameFromPitchBuf( speech, speech_offset,  FRAMESZ );
			break;
		case 1: /* 2nd frame */
		case 2: /* 3rd frame */
			/* Generate data for Overlap Add */
			offset = m_PitchBufOffset; /* LoadFrameFromPitchBuf advances m_PitchBufOffset, so save it */
			LoadFrameFromPitchBuf( LocalBufOnPS, 0, m_OverlapLen );
			m_PitchBufOffset = offset;
			/* Forcast next frame */
			while ( m_PitchBufOffset > m_DetectedPitchLen ) {
				m_PitchBufOffset -= m_DetectedPitchLen;
			}
			// Each of these frames adds one more pitch period to the loop, which makes the
			// repetition less regular.
			m_PitchBufLen += m_DetectedPitchLen;
			m_PitchBufBegin = m_PitchBufEnd - m_PitchBufLen; /* Use in a function */
			/* overlap add */
			ExecOLA( m_LastQuarterWavLen, 0, m_PitchBuffer, m_PitchBufBegin-m_OverlapLen,
					 m_PitchBuffer, m_PitchBufEnd-m_OverlapLen, m_OverlapLen );
			LoadFrameFromPitchBuf( speech, speech_offset,  FRAMESZ );
			ExecOLA( LocalBufOnPS, 0, speech, speech_offset, speech, speech_offset, m_OverlapLen );
			AttenuateFrame( speech, speech_offset );
			break;
		case 3: /* 4th frame */
		case 4: /* 5th frame */
		case 5: /* 6th frame */
			LoadFrameFromPitchBuf( speech, speech_offset,  FRAMESZ );
			AttenuateFrame( speech, speech_offset );
			break;
		// From the 7th consecutive lost frame on, only silence is produced.
		default: /* After 7th frame, silence is output */
			MemsetS( speech, speech_offset, 0, FRAMESZ );
			break;
		}
		/* Insert speech data to speech data buffer */
		m_LostFrameSeqNum ++;
		StoreFrameInHistoryBuf( speech, speech_offset );
	}

	/**
	 * Shifts the history left by one frame, appends the frame, and returns the frame delayed by
	 * MAX_OLA_LEN into the same array.
	 */
	protected void StoreFrameInHistoryBuf( short[] speech, int speech_offset ) {
		/* Move the old data to the left */
		CopySS( m_HistoryBuffer, FRAMESZ, m_HistoryBuffer, 0, HISTORY_BUF_LEN - FRAMESZ );
		/* Store fresh data */
		CopySS( speech, speech_offset, m_HistoryBuffer, HISTORY_BUF_LEN - FRAMESZ, FRAMESZ );
		/* Output the frame delayed by MAX_OLA_LEN samples */
		CopySS( m_HistoryBuffer, HISTORY_BUF_LEN - FRAMESZ - MAX_OLA_LEN, speech, speech_offset, FRAMESZ );
	}

	/**
	 * Normalised cross-correlation of the last CORRELATION_LEN samples against windows that start
	 * MAX_PITCH_LEN to MIN_PITCH_LEN back. The return value lies from MIN_PITCH_LEN to
	 * MAX_PITCH_LEN.
	 */
	protected int
	DetectPitch()
{
	int i;

	float[] buf = m_PitchBuffer;
	int lPos, rPos;
	float energySum = 0, crossCorrelation = 0, bestCrossCorrelation;
	int bestSamplePosition = 0;

	// source in the left [0]
	lPos = m_PitchBufEnd - CORRELATION_LEN;
	// search space in the right [0]
	rPos = m_PitchBufEnd - (CORRELATION_LEN + MAX_PITCH_LEN);

	// S(xx)
	for (i = 0; i < CORRELATION_LEN; i += INITIAL_SEARCH_INTERVAL) {
		energySum += buf[i + rPos] * buf[i + rPos];
		crossCorrelation += buf[i + rPos] * buf[i + lPos];
	}
	
	{
		float scale1 = energySum;
		
		// The floor on the energy keeps near-silent windows from dividing by almost zero and
		// producing a very large score.
		if (scale1 < MIN_CORRELATION_POWER) scale1 = MIN_CORRELATION_POWER;
		crossCorrelation /= (float)Math.sqrt(scale1);
	}

	bestCrossCorrelation = crossCorrelation;
	bestSamplePosition = 0;

	for (int j = INITIAL_SEARCH_INTERVAL; j <= PITCH_DETECTION_RANGE; j += INITIAL_SEARCH_INTERVAL) {
		// Sliding energy: the sample that leaves the window is taken out and the one that enters
		// is added. This is exact only when INITIAL_SEARCH_INTERVAL is 1.
		energySum -= buf[rPos] * buf[rPos];
		energySum += buf[CORRELATION_LEN + rPos] * buf[CORRELATION_LEN + rPos];
		rPos += INITIAL_SEARCH_INTERVAL;

		crossCorrelation = 0;

		for (i = 0; i < CORRELATION_LEN; i += INITIAL_SEARCH_INTERVAL)
			crossCorrelation += buf[i + rPos] * buf[i + lPos];

		{
			float scale1 = energySum;
			
			if (scale1 < MIN_CORRELATION_POWER) scale1 = MIN_CORRELATION_POWER;
			crossCorrelation /= (float)Math.sqrt(scale1);
		}

		// With >=, a tie goes to the larger j, which is the shorter pitch.
		if (crossCorrelation >= bestCrossCorrelation) {
			bestCrossCorrelation = crossCorrelation;
			bestSamplePosition = j;
		}
	}

	return (MAX_PITCH_LEN - bestSamplePosition);
}

	/* Fill a new frame from the pitch buffer */
	protected void LoadFrameFromPitchBuf 
		( short[]	speech,		//speech[out]		//
	      int        speech_offset,			//					//
		  int		SpeechLen			// [in]    //
		) {
		int CopyLen;

		// Copies in a loop that wraps around the pitch loop. If the offset has gone past the loop
		// length, the copy stops early and the rest of the output is left as it was.
		while (SpeechLen != 0) {
			CopyLen = m_PitchBufLen - m_PitchBufOffset;
			if ( CopyLen > SpeechLen )
				CopyLen = SpeechLen;
			else
				if ( CopyLen < 0 )
					return;
			CopyFS( m_PitchBuffer, m_PitchBufOffset+m_PitchBufBegin,  speech, speech_offset, CopyLen);

			m_PitchBufOffset += CopyLen;
			if ( m_PitchBufOffset == m_PitchBufLen )
				m_PitchBufOffset = 0;
			SpeechLen -= CopyLen;
			speech_offset += CopyLen;
			
		}
	}

	/* Attenuation */
	protected void AttenuateFrame( short[] speech, int speech_offset ) {
		// Gain starts at 1 - 0.2*(lost-1) and ramps down by another ATTENUATION_RATIO across the
		// frame. Example: the 2nd lost frame goes from 0.8 to 0.6.
		float AttenuationRatio = 1.0F - (m_LostFrameSeqNum-1) * ATTENUATION_RATIO;
		int i;
		if(speech_offset < 0 || speech.length < speech_offset + FRAMESZ)
			return;
		for (i = 0; i < FRAMESZ; i++) {
			speech[ i + speech_offset ] = (short)(speech[ i + speech_offset ] * AttenuationRatio);
			AttenuationRatio -= ATTENUATION_RATIO/FRAMESZ;
		}
	}

	/* overlap and add between former part and latter part */
	protected void ExecOLA( float[] olabuf1, int olabuf1_offset, float[] olabuf2, int olabuf2_offset, float[] olaout, int olaout_offset, int len ) {
		int i;
		float step = 1.0F / len;
		float weight1 = step;
		float weight2 = 1.0F - step;
		float v;

		if(olabuf1_offset < 0 || olabuf2_offset < 0 || olaout_offset < 0 || olabuf1.length < len + olabuf1_offset ||
				olabuf2.length < len + olabuf2_offset || olaout.length < len + olaout_offset)
			return;
		for (i = 0; i < len; i++){
			v = olabuf1[ i + olabuf1_offset ] * weight2 + olabuf2[ i + olabuf2_offset ] * weight1;
			if ( v > 32767.0 )
				v = 32767.0F;
			else if ( v < -32768.0 )
				v = -32768.0F;
			olaout[ i + olaout_offset ] = v;
			weight2 -= step;
			weight1 += step;
		}
	}

	/* overlap and add between former part and latter part */
	protected void ExecOLA( short[] olabuf1, int olabuf1_offset, short[] olabuf2, int olabuf2_offset, short[] olaout, int olaout_offset, int len ) {
		int i;
		float step = 1.0F / len;
		float weight1 = step;
		float weight2 = 1.0F - step;
		float v;

		if(olabuf1_offset < 0 || olabuf2_offset < 0 || olaout_offset < 0 || olabuf1.length < len + olabuf1_offset ||
				olabuf2.length < len + olabuf2_offset || olaout.length < len + olaout_offset)
			return;
		for (i = 0; i < len; i++){

			v = olabuf1[ i + olabuf1_offset ] * weight2 + olabuf2[ i + olabuf2_offset ] * weight1;
			if ( v > 32767.0 )
				v = 32767.0F;
			else if ( v < -32768.0 )
				v = -32768.0F;
			olaout[ i + olaout_offset ] = (short)v;
			weight2 -= step;
			weight1 += step;
		}
	}

	/**
	 * Fades out the attenuated concealment signal and fades in the decoded frame over SpeechLen
	 * samples. The start gain is clamped at 0 after many losses.
	 */
	protected void ExecOLARightAfterLoss( short[] speech, int speech_offset, short[] olabuf, int olabuf_offset, int SpeechLen ) {
		int i;
		float incr = 1.0F / SpeechLen;
		/* Amplitude attenuation is considered! */
		float weight0 = 1.0F - (m_LostFrameSeqNum-1) * ATTENUATION_RATIO;
		float v;

		if ( weight0 < 0.0 )
			weight0 = 0.0F;
		float weight2 = weight0 * incr;    /* Decrement of the concealment signal weight */
		weight0 *= 1.0F - incr;            /* Weight of concealment signal */
		float weight1 = incr;              /* Weight of decoded signal     */

		if(speech_offset < 0 || olabuf_offset < 0 || olabuf.length < SpeechLen + olabuf_offset ||
				speech.length < SpeechLen + speech_offset)
			return;
		
		for ( i = 0; i < SpeechLen; i++ ) {
			/* OLA calculation: interpolate between lost[i] and decoded[i] */
			v = olabuf[ i + olabuf_offset ] * weight0 + speech[ i  + speech_offset ] * weight1;

			/* Hard limiter */
			if ( v > 32767.0 )
				v = 32767.0F;
			else if ( v < -32768.0 )
				v = -32768.0F;

			speech[ i  + speech_offset ] = (short)v;
			weight0 -= weight2;
			weight1 += incr;
		}
	}

	protected void CopySF( short[] from, int from_offset, float[] to, int to_offset, int nSampleLen) {
		int i;

		if(from_offset < 0 || to_offset < 0 || from.length < nSampleLen + from_offset ||
				to.length < nSampleLen + to_offset)
			return;
		for (i = 0; i < nSampleLen; i++) {
			to[ i + to_offset ] = from[ i + from_offset ];
		}
	}
	
	protected void CopyFS( float[] from, int from_offset, short[] to, int to_offset, int nSampleLen) {
		int i;

		if(from_offset < 0 || to_offset < 0 || from.length < nSampleLen + from_offset ||
				to.length < nSampleLen + to_offset)
			return;
		for (i = 0; i < nSampleLen; i++) {
			to[ i + to_offset ] = (short)from[ i + from_offset ];
		}
	}

	protected void CopyFF( float[] from, int from_offset, float[] to, int to_offset, int nSampleLen) {
		int i;

		if(from_offset < 0 || to_offset < 0 || from.length < nSampleLen + from_offset ||
				to.length < nSampleLen + to_offset)
			return;
		for (i = 0; i < nSampleLen; i++) {
			to[ i + to_offset ] = from[ i + from_offset ];
		}
	}

	protected void CopySS( short[] from, int from_offset, short[] to, int to_offset, int nSampleLen) {
		int i;

		if(from_offset < 0 || to_offset < 0 || from.length < nSampleLen + from_offset ||
				to.length < nSampleLen + to_offset)
			return;
		for (i = 0; i < nSampleLen; i++) {
			to[ i + to_offset ] = from[ i + from_offset ];
		}
	}


	protected void MemsetS( short[] speech, int Offset, int value, int Len )
	{
		int i;
		
		if(Offset < 0 || speech.length < Len + Offset)
			return;
		for (i = 0; i < Len; i++) {
			speech[ i + Offset ] = (short)value;
		}
	}

	/**
	 * The only check is nFramesz <= 640. Pitch lengths and the correlation length must fit the
	 * 3120-sample buffers, or the copies will do nothing without any sign of it.
	 */
	public boolean Initialize(int MinPitchLen,/* Mininum pitch period (unit:sample)                    */
                                int MaxPitchLen,/* Maximum pitch period (unit:sample)                    */
    int InitialSearchInterval,/* Initial search interval of auto-correlation method    */
    int CorrelationLen,/* Number of samples used in auto-correlation method     */
    int MinCorrelationPower, /* Min thresholds for correlation calculation                   */
    int AdditionalOLALen,/* Arg of Ola used after the 2nd frame of consecutive loss */
    int nFramesz/* Number of samples for 1 frame */
    ) {
	boolean bSucceed = true;

	if((nFramesz > DEFAULT_FRAMESZ*4))
		return false;

	MIN_PITCH_LEN = MinPitchLen;
	MAX_PITCH_LEN = MaxPitchLen;
	PITCH_DETECTION_RANGE = MAX_PITCH_LEN - MIN_PITCH_LEN;

	// Example: MaxPitchLen 240 gives MAX_OLA_LEN 60 and HISTORY_BUF_LEN 780.
	MAX_OLA_LEN = MAX_PITCH_LEN >> 2;
	HISTORY_BUF_LEN = MAX_PITCH_LEN * 3 + MAX_OLA_LEN;

	INITIAL_SEARCH_INTERVAL = InitialSearchInterval;
	CORRELATION_LEN = CorrelationLen;

	MIN_CORRELATION_POWER = MinCorrelationPower;

	ADDITIONAL_OLA_LEN = AdditionalOLALen;
	
	FRAMESZ=nFramesz;

	ATTENUATION_RATIO = 0.2F;

	m_LostFrameSeqNum = 0;

	m_PitchBufEnd = HISTORY_BUF_LEN;

	MemsetS( m_HistoryBuffer, 0, 0, HISTORY_BUF_LEN );

	m_bInitialized = bSucceed; // Always TRUE

	return bSucceed;
}
	



}
