/*
 * Drives an Android MediaCodec decoder for H.264, HEVC and AAC for a native player. The
 * constructor turns stream parameters and init data into a MediaFormat. It then either adopts a
 * codec that an earlier instance's close() parked in static per-MIME maps, or finds, configures
 * and starts a new one. Each decodeFrame call pushes one packet through enqueueInputBuffer, which
 * rewrites length-prefixed NAL units into start-code form, injects parameter sets and rebuilds
 * subsample encryption sizes; dequeueBuffer then collects decoded buffers into a queue, and
 * decodeFrame hands back one per call. Output indexes stay with the caller until releaseBuffer
 * returns them.
 */
package com.cytavex.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.googlecode.mp4parser.h264.read.CAVLCReader;
import com.cytavex.hss.HSSLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The annotations only quiet API-level lint. The code itself branches on Build.VERSION.SDK_INT
 * (19, 21 and 26) to choose between the buffer-array API and the per-index
 * getInputBuffer/getOutputBuffer calls, and to decide on locking and codec-list queries.
 */
@TargetApi(19)
@SuppressLint("NewApi")
public class HardwareCodec {

    private static final String TAG = "HardwareCodec";

    /**
     * MIME strings are matched two ways: prepareMediaFormat compares them case-insensitively with
     * the constructor's type, while both codec searches compare mType exactly against each
     * decoder's supported types.
     */
    public static final String MIME_TYPE_H264 = "video/avc";
    public static final String MIME_TYPE_AAC = "audio/mp4a-latm";

    public final static String MIME_TYPE_HEVC = "video/hevc";

    // decodeFrame result codes
    private static final int DECODE_TRY_AGAIN = -103;
    /**
     * Returned when enqueueInputBuffer throws anything other than a CryptoException. It is also
     * returned when a packet was accepted only as an empty replacement buffer, which
     * enqueueInputBuffer reports through mDrop.
     */
    private static final int DECODE_DROP_FRAME = -104;
    /**
     * Goes with mDecryptError, which keeps the CryptoException error code so the caller can read
     * it through getDecryptError after seeing this result.
     */
    private static final int DECODE_DRM_ERROR = -105;
    /**
     * Returned only by the audio stall path in decodeFrame, once the recreation counter passes 25
     * without the codec ever reporting a format or buffers change.
     */
    private static final int DECODE_OPEN_CODEC_ERROR = -106;

    private static boolean mRemoveNalTypeNine = false;
    /**
     * When set, every Annex B H.264 packet is scanned for an in-band SPS, and the SPS is rewritten
     * with profile_idc of at least 100 and adjusted VUI fields. extractH264Info applies the same
     * profile bump to its parsed copy only.
     */
    private static boolean mForceHighProfile = false;
    /**
     * createCodec derives KEY_MAX_INPUT_SIZE from the max resolution only when this flag is set,
     * the codec search found adaptive playback, and the API level is 21 or higher; in every other
     * case the key is written as 0.
     */
    private static boolean mSetMaxInputSize = false;
    /**
     * When true, the first injected SPS/PPS is queued in an input buffer of its own and
     * enqueueInputBuffer returns false. The packet itself then goes out on the caller's next
     * attempt, by which time mSentPPS skips a second injection.
     */
    private static boolean mSendSPSPPSSeparately = true;
    /**
     * Keeps createCodec from writing KEY_MAX_WIDTH and KEY_MAX_HEIGHT, even for adaptive or
     * whitelisted decoders.
     */
    private static boolean mNoMaxResolution = false;
    /**
     * Masks the adaptive-playback feature bit in both codec searches. It also makes an adopted
     * codec count as non-adaptive, unless mWhitelisted is set, which the constructor checks first.
     */
    private static boolean mForceNonAdaptive = false;
    /**
     * With this flag set, findCodecNameV21 returns a video decoder early only if it reports secure
     * playback, findCodecNameV16 appends .secure when no secure feature was detected, and
     * findCodecName falls back to the V16 search when V21 finds nothing.
     */
    private static boolean mAlwaysUseSecure = false;
    private static boolean mRetryCreate = false;
    /**
     * Static, but each constructor overwrites it from wo_buffers or forceHardwareIfPossible, so
     * the latest instance decides for every later search. When true, a video decoder is accepted
     * even without adaptive playback.
     */
    private static boolean mUseNonAdaptive;
    /**
     * Treats every matching decoder and every adopted codec as adaptive-capable. It also lets
     * createCodec write the max-resolution keys even when the feature bit was absent.
     */
    private static boolean mWhitelisted = false;
    /**
     * Below API 21 the code indexes the arrays from getInputBuffers/getOutputBuffers by buffer
     * index and refetches them after INFO_OUTPUT_BUFFERS_CHANGED. From API 21 on it asks for each
     * buffer by index instead.
     */
    private static boolean sOldAPI = Build.VERSION.SDK_INT<21;
    private static boolean sRenderTime = (Build.VERSION.SDK_INT>=21);
    /**
     * When set, prepareMediaFormat writes the max width and height into the format even when the
     * stream size is known.
     */
    private static boolean useMaxWidth = false;
    private static boolean use_old_codecs = false;
    /**
     * Decoder names skipped by both codec searches. loadSpecifics fills it for one device model.
     */
    private static ArrayList<String> mBlacklisted = new ArrayList<String>();

    /**
     * When positive, in-band SPS rewriting pins both max_dec_frame_buffering and
     * num_reorder_frames to this value. It also triggers the rewrite for any SPS found, even
     * without mForceHighProfile.
     */
    private static int mLimitRefFrameBuffering = 0;

    /**
     * Set from the build product string in the static initializer. enqueueInputBuffer checks it to
     * serialize queueSecureInputBuffer under mSecureLock.
     */
    private static boolean mIsBTV = false;

    /**
     * On by default from API 26, and forced on for some devices by loadSpecifics. When set,
     * configure, start and queueSecureInputBuffer all run under the static mSecureLock, which
     * serializes them across every instance in the process.
     */
    private static boolean mSynchronizeForSecureQueueBuffer = (Build.VERSION.SDK_INT >= 26);

    /**
     * Held by clearCodecs and close while they release codecs and rewrite the static parked-codec
     * maps.
     */
    private static Object sCodecsLock = new Object();

    /**
     * Runs once when the class loads, so the device flags are fixed before any instance exists and
     * are shared by all of them. loadSpecifics swallows any enumeration error, which leaves the
     * defaults in place.
     */
    static
    {
        String product = Build.PRODUCT;
        if (product!=null)
        {
            if (product.contains("Bouygtel"))
            {
                mIsBTV = true;
            }
        }
        loadSpecifics();
    }

    /**
     * Creation time in milliseconds of the current audio instance; close() sets it back to 0.
     */
    private static long sAudioCreated = 0;
    private static long sVideoCreated = 0;

    private static Object mSecureLock = new Object();

    /**
     * Crop rectangle taken from the output format's optional crop-* keys, with inclusive
     * coordinates. A key that is missing leaves the previous value in place, so the values can
     * outlive a format change.
     */
    private int mCropLeft;
    private int mCropRight;
    private int mCropTop;
    private int mCropBottom;

    private MediaCodec mCodec = null;
    private MediaFormat mFormat = null;
    private MediaFormat mOutputFormat = null;
    private int mSampleRate = 48000;
    private int mChannels = 2;
    private int mCodecTag = 0;
    private String mType = null;
    private boolean mEncrypted = false;
    /**
     * Byte length of each NAL length prefix. It is read as (low two bits)+1 from avcC byte 4 or
     * hvcC byte 21, so it ranges from 1 to 4, and stays 4 when no length-prefixed init data was
     * seen.
     */
    private int mNalUnitLengthSize = 4;
    /**
     * Signaled means an EOS input was queued, so decodeFrame will not queue another one. Received
     * means the codec emitted its EOS output; the next real packet then flushes the codec before
     * anything is queued.
     */
    private boolean mEndOfStreamSignaled = false;
    private boolean mEndOfStreamReceived = false;
    private ByteBuffer[] mInputBuffers = null;
    private ByteBuffer[] mOutputBuffers = null;
    /**
     * Parameter sets, each stored behind a 4-byte 00 00 00 01 start code so they can be written
     * directly into an input buffer. For HEVC, mSPS holds every NAL of the hvcC arrays back to
     * back and mPPS stays null.
     */
    private ByteBuffer mSPS = null;
    private ByteBuffer mPPS = null;
    private ByteBuffer mInitData = null;
    /**
     * True once the codec holds the parameter sets, either as csd-0/csd-1 or through injection
     * into an input buffer. flush and recreateCodec clear it so the sets are injected again in
     * front of the next frame.
     */
    private boolean mSentPPS = false;
    /**
     * A value of -1 means no offset is known yet. The offset is subtracted from pts when queuing
     * and added back to output timestamps; the Annex B and audio path fixes it at 0.
     */
    private long mDtsOffset = (long)(-1);
    /**
     * Count of non-empty inputs queued minus outputs received. It bounds the wait loop for a null
     * packet, decides whether a refused packet sleeps, and drives the audio stall check at more
     * than 10.
     */
    private int mEnqueued = 0;
    private String mCodecName = null;
    private int mMaxInputSize = -1;
    private boolean mIsVideo = false;
    private boolean mGotOneFrame = false;
    /**
     * For length-prefixed AVC this stays false until the first IDR NAL, and before that every
     * packet is replaced by an empty buffer. For ADTS audio it stays false until the codec has
     * been reconfigured from the first valid header.
     */
    private boolean mStarted = false;
    /**
     * mIsAvc and mIsHvcc mean the init data was an avcC or hvcC record, so packets carry length
     * prefixes instead of start codes. mIsADTS means the AAC codec tag asks for ADTS framing.
     */
    private boolean mIsAvc = false;
    private boolean mIsHvcc = false;
    private boolean mIsADTS = false;
    /**
     * Set once MediaCodec.start has run on mCodec, and an adopted codec counts as started. ADTS
     * reconfiguration clears it so that enqueueInputBuffer starts the codec lazily on the next
     * call.
     */
    private boolean mCodecStarted = false;
    private Surface mSurface = null;

    private long mPlayerContext;
    private long mLastPts = (long)(-1);
    /**
     * Used in place of missing timestamps and to detect DTS going backwards. It is carried to the
     * next instance of the same type through sLastDtsPerType.
     */
    private long mLastDts = (long)0;

    /**
     * Single-element output slot. enqueueInputBuffer writes 1 into it when a truncated packet was
     * replaced by an empty buffer; decodeFrame resets it before each packet.
     */
    private int[] mDrop = new int[1];
    private MediaCrypto mCrypto = null;
    
    private boolean mRequireSecure = false;

    private boolean mGotPic = false;
    /**
     * Output buffer indexes handed to the caller and not yet released, keyed by index, with the
     * Boolean values unused. Its size keeps decodeFrame dequeuing after EOS, and flush releases
     * every entry still present.
     */
    private HashMap<Integer, Boolean> mOutputed = new HashMap<Integer, Boolean>();
    private HashMap<Long, Long> mDtsToPts = new HashMap<Long, Long>();
    /**
     * Set by either INFO_ event from dequeueOutputBuffer. Until it is set, an audio codec holding
     * more than 10 inputs is treated as stalled.
     */
    private boolean mOutputFormatChanged = false;

    private MediaCodecInfo.CodecCapabilities mCapabilities;

    /**
     * Stream size in pixels; 0 means unknown, in which case SPS parsing may fill it in.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Upper resolution bound offered to adaptive decoders. prepareMediaFormat defaults it from the
     * aspect ratio, and findCodecNameV21 may scale it down to what the device supports.
     */
    private int mMaxWidth = 0;
    private int mMaxHeight = 0;
    private int mMaxFrameSize = 0;
    
    private int mFormatChangeTimeout;
    /**
     * Watchdog for adopted adaptive AVC codecs. The first empty dequeue records
     * mNoOutputBufferTime and sets mCheckOutputBuffer, the first real output disarms both, and an
     * empty dequeue more than mFormatChangeTimeout ms after that start forces codec recreation.
     */
    private boolean mCheckAdaptiveCodecOutput;
    private boolean mCheckOutputBuffer;
    private long mNoOutputBufferTime;

    /**
     * Wall-clock time of the last output. It starts at Long.MAX_VALUE, so "now minus last output"
     * is hugely negative, and it counts as recent until the first output arrives.
     */
    private long mLastOutput = Long.MAX_VALUE;

    private int mNumRefFrames = 100;
    /**
     * When true, SPS and PPS NALs seen before the first IDR are cut out of length-prefixed
     * packets, and the subsample clear counts shrink by the removed bytes.
     */
    private boolean mIgnoreSPSInStream = false;

    /**
     * Pending outputs, each a 12-element array: buffer, offset, size, presentation time, flags,
     * width, height, this codec, buffer index, output format, then the horizontal and vertical
     * crop margins. The width, height and crop slots are null for audio.
     */
    private List<Object[]> mOutputs = new ArrayList<Object[]>();
    public boolean forceHardwareIfPossible = false;

    private boolean mHasNal6 = false;
    private boolean mAdaptive = false;

    /**
     * Set when the codec must be replaced. decodeFrame then delivers remaining outputs, queues EOS
     * once, and calls recreateCodec after outputs have stopped for 200 ms or EOS has come back.
     */
    private boolean mRecreateCodec = false;
    /**
     * Equal to Long.MIN_VALUE; decodeFrame treats it as a missing pts or dts.
     */
    private static final long AV_NO_PTS = (long)0x8000000000000000L;

    /**
     * Per-subsample clear and encrypted byte counts for the packet being queued, cleared at the
     * start of every enqueueInputBuffer call and copied into CryptoInfo arrays just before
     * queueSecureInputBuffer.
     */
    private ArrayList<Integer> encrypted = new ArrayList<Integer>();
    private ArrayList<Integer> clear = new ArrayList<Integer>();
	private boolean ignore_nal = false;

	private int type;

	/**
	 * Index into the caller's CryptoInfo subsample arrays. It advances each time a NAL uses up the
	 * clear and encrypted bytes of the current subsample.
	 */
	private int round;

	private int size;

	/**
	 * Holds up to 16 leading bytes of a NAL, or 9 of an ADTS header, so a fresh CAVLCReader can
	 * parse their bits.
	 */
	private byte[] tmp = new byte[16];
    private CAVLCReader reader = new CAVLCReader(new ByteArrayInputStream(tmp));

	/**
	 * Length of the start code written before each NAL, always 3 here. It is compared with
	 * mNalUnitLengthSize to correct the clear-byte counts for the length difference.
	 */
	private int delim_size;

	private int slice_type;

	/**
	 * Allocated on first use for length prefixes that are neither 2 nor 4 bytes, then reused for
	 * every later NAL.
	 */
	private byte[] bsize;

	private int index;

	private int bufsize;

	private int buf;

	/**
	 * Set while scanning an Annex B packet when a non-SPS NAL comes before any SPS. The next NAL
	 * then moves the packet's mark past it, so the copy starts later.
	 */
	private boolean remove_previous_nal = false;
	private ByteBuffer buffer;
	private int position;
	private int num_subsamples;
	private int iflags;
	private boolean dropped;
	private SPS new_sps;
	/**
	 * Byte offsets of an in-band SPS in an Annex B packet: start is its NAL header byte, and end
	 * is where the following 4-byte start code begins. Both are -1 when no SPS was found.
	 */
	private int sps_end;
	private int sps_start;

    /**
     * State that close() parks per MIME type so the next instance of that type adopts the running
     * codec instead of creating one. Each constructor removes its type's entries, and clearCodecs
     * releases everything when a different surface arrives.
     */
    private static HashMap<String, MediaCodec> sMediaCodecPerType = new HashMap<String, MediaCodec>();
    private static HashMap<String, Long> sDtsOffsetPerType = new HashMap<String, Long>();
    /**
     * Consecutive audio recreations caused by a stall; reset whenever the codec reports a format
     * or buffers change.
     */
    private int mRecreateCodecRetries;
    private static HashMap<String, Long> sLastDtsPerType = new HashMap<String, Long>();
    private static HashMap<String, Integer> sEnqueuedPerType = new HashMap<String, Integer>();
    private static HashMap<String, HashMap<Integer, Boolean>> sOuputsPerType = new HashMap<String, HashMap<Integer, Boolean>>();
    /**
     * Weak reference to the surface the parked video codec was configured with. A constructor
     * given any other surface, or finding this one collected, discards every parked codec.
     */
    private static WeakReference<Surface> sCurrentSurface = null;

    private int mDecryptError;
    private int payload_size;
	private int payload_type;
	private int payload_remain;
	private int val;

    /**
     * prepareMediaFormat must run before the parked-codec lookup, because it sets mIsVideo, mIsAvc
     * and the format that findCodecName and createCodec read. Throws when no decoder matches or a
     * new codec cannot be configured or started; MediaCrypto construction failures also propagate.
     */
    public HardwareCodec(
		long playerContext, 
		String type, 
		Surface surface,
		UUID uuid,
		byte[] session,
		int width,
		int height,
		int sampleRate,  
		int channels, 
		int codecTag, 
		ByteBuffer initdata,
		boolean wo_buffers,
		int maxWidth, 
		int maxHeight,
		int formatChangeTimeout
	) throws Exception
    {
        this.mPlayerContext = playerContext;
        this.mType = type;
        this.mFormat = new MediaFormat();
        this.mSurface = surface;
        // Stored in a static, so this value governs codec searches for every instance until the
        // next constructor runs.
        mUseNonAdaptive = (wo_buffers || forceHardwareIfPossible );
        // audio info
        this.mSampleRate = sampleRate;
        this.mChannels = channels;
        // various codec tags
        this.mCodecTag = codecTag;
        
        // framechange timeout
        mFormatChangeTimeout = formatChangeTimeout;
        
        // are we using drm
        if (uuid != null && session != null)
        {
            // MediaCrypto is created only when both a scheme UUID and a session id are given.
            // requiresSecureDecoderComponent then decides whether the video codec search must
            // insist on a secure decoder.
            mCrypto = new MediaCrypto(uuid, session);
            mRequireSecure = mCrypto.requiresSecureDecoderComponent(mType);
        }

        prepareMediaFormat(
        	type, 
    		width,
    		height,
    		sampleRate,  
    		channels, 
    		codecTag, 
    		initdata,
    		maxWidth,
    		maxHeight
    	);

        // should we keep the old surface/codec ?
        if (surface != null)
        {
            // Parked codecs are discarded when the new surface is a different object from the
            // remembered one or the remembered one was collected. A null surface never triggers
            // this.
            if (sCurrentSurface == null || sCurrentSurface.get() == null || sCurrentSurface.get() != surface)
            {
            	clearCodecs();
            }            
        }
        
        if (mCrypto != null)
        {
            mEncrypted = true;
        }

        // get values from previous decoder
        Long dts_offset = sDtsOffsetPerType.remove(mType); 
        // Removing, rather than reading, means a parked codec and its values are adopted by at
        // most one instance. With nothing parked all five values are null and the field defaults
        // stay.
        Integer enqueued = sEnqueuedPerType.remove(mType); 
        MediaCodec codec = sMediaCodecPerType.remove(mType);
        Long lastdts = sLastDtsPerType.remove(mType);
        
		HashMap<Integer, Boolean> output_tmp = sOuputsPerType.remove(mType);
        if (output_tmp != null) mOutputed = output_tmp;

        boolean codec_supports_adaptive = false;
        // if this is a reused codec, check if it supports adaptive playback
        try
        {
        	// Decides whether the adopted codec can take a resolution change in place. Whitelisted
        	// devices say yes and forced non-adaptive says no; API 21 and above asks the codec's
        	// own capabilities, and older releases rerun the codec search and use the mAdaptive it
        	// computes.
        	if (Build.VERSION.SDK_INT>=19 && codec!=null)
        	{
        		HSSLog.debug(TAG, "we have an old codec, test if it supports adaptive playback");
        		if (mWhitelisted)
        		{
        			HSSLog.debug(TAG, "we have an old codec, it's whitelisted for adaptive playback");
        			codec_supports_adaptive = true;
        		}
        		else if (mForceNonAdaptive)
        		{
        			HSSLog.debug(TAG, "we have an old codec, it's blacklisted for adaptive playback");
        			codec_supports_adaptive = false;
        		}
        		else if (Build.VERSION.SDK_INT>=21)
        		{
        			MediaCodecInfo ci = codec.getCodecInfo();
        			if (ci != null)
        			{
        				HSSLog.debug(TAG, "we have an old codec, and we have codecs information");
        				MediaCodecInfo.CodecCapabilities c = ci.getCapabilitiesForType(mType);
    					if (c != null)
    					{
    						HSSLog.debug(TAG, "we have an old codec, and we have codec capabilities for type " + mType);
    						codec_supports_adaptive = c.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
    						HSSLog.debug(TAG, "we have an old codec, adaptive supported: " + codec_supports_adaptive);
    					}
        			}
        		}
        		else
    			{
    				findCodecName();
        			codec_supports_adaptive = mAdaptive;
					HSSLog.debug(TAG, "we have an old codec, adaptive supported: " + codec_supports_adaptive);
    			}
        	}
        }
        catch(Exception e)
        {
        	// Any failure while querying capabilities falls back to the search-based answer used
        	// on older releases.
        	findCodecName();
        	codec_supports_adaptive = mAdaptive;
        	HSSLog.warn(TAG, "we have an old codec, but got an exception when checking adaptive support, so recreate a new one: " + e.getMessage());
        	e.printStackTrace();
        }

        // old codec
        if (codec!=null)
        {
          	HSSLog.warn(TAG, "try to reuse old codec, video=" + mIsVideo + ", dtsOffset=" + dts_offset);

    		try {
    			// The adopted codec is already configured and started, so only the DTS offset,
    			// last DTS and pending-input count carry over. mSentPPS is cleared so the new
    			// stream's parameter sets get injected ahead of its first frame.
    			mCodec = codec;
                mCodecStarted = true;
                mSentPPS = false;
                if (dts_offset != null) mDtsOffset = dts_offset;
                if (lastdts != null) mLastDts = lastdts;
                if (enqueued != null) mEnqueued = enqueued;
        		if (sOldAPI)
        		{
        			mInputBuffers = codec.getInputBuffers();
        			mOutputBuffers = codec.getOutputBuffers();
        		}
    		}
    		catch(Exception e) {
    			HSSLog.error(TAG, "exception when trying to reuse codec: " + e.getMessage());
    			e.printStackTrace();
    		}
    		finally
    		{
        		if (mCodec == null){
        			codec.release();		            			
        		}
    		}
        }
               
        // A non-adaptive codec cannot switch streams in place, so it is drained instead. EOS is
        // queued now, and decodeFrame recreates the codec once outputs stop; mSentPPS is set so
        // the drained codec receives no new parameter sets.
        if (mIsVideo && !codec_supports_adaptive && mCodec!=null)
        {        	
        	HSSLog.error(TAG, "Codec does not support adaptive playback, send EOF and create a new one when complete");
        	mRecreateCodec = true;
        	
        	// we don't want to resend the SPS/PPS with the new codec
        	mSentPPS = true;
        	try{
        		// An EOS request returns true only when an input buffer was free. Otherwise
        		// decodeFrame keeps retrying the EOS on later calls while mRecreateCodec is set.
        		if (enqueueInputBuffer(null, null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, 0, mDrop))
        		{
        			mEndOfStreamSignaled = true;
        		}
        	} catch(Exception e){
        	}
        }

        // createCodec assigns the new decoder; a failure to find, configure or start one throws
        // out of the constructor.
        if (mCodec == null)
        {
        	HSSLog.debug(TAG, "creating codec for type " + mType);
            createCodec();
        }
        else
        {
        	// for reused adaptive codecs, watch for the output format change within the timeout
        	mCheckAdaptiveCodecOutput = mIsAvc && codec_supports_adaptive && !sOldAPI && (mFormatChangeTimeout>0) ;
        	if (mCheckAdaptiveCodecOutput)
        	{
        		HSSLog.debug(TAG, "will check adaptive codec format change, timeout " + mFormatChangeTimeout);
        	}                    
        }


        if (!mIsVideo)
        {
            // Only audio instances record their creation time; close() resets it.
            sAudioCreated = System.currentTimeMillis();
        }
    }

    /**
     * Releases every parked codec and forgets their DTS offsets, pending counts, held output
     * indexes and the remembered surface. Each codec is flushed and released in its own try, so
     * one failing codec does not stop the others from being released.
     */
    public static void clearCodecs(){         
    	synchronized( sCodecsLock ) {        		
    		HSSLog.info(TAG, "clearing codecs");
    		try
    		{
    			for (MediaCodec codec : sMediaCodecPerType.values())
    			{
    				try{
        				codec.flush();
    				} catch(Exception e){}

    				try{
        				codec.release();
    				} catch(Exception e){}
    			}
    			sMediaCodecPerType.clear();
    			sDtsOffsetPerType.clear();
    			sEnqueuedPerType.clear();
    			sOuputsPerType.clear();
    			sCurrentSurface = null;    			
    		}
    		catch(Exception e){
    			e.printStackTrace();
    		}
   		} 	
    }
    
    /**
     * Picks a decoder name, creates that decoder, configures it with mFormat, the surface and
     * mCrypto, and starts it unless mCodecStarted is already set. The pending-input count and
     * held-output map are reset because a fresh codec has no buffers outstanding. Throws when no
     * decoder matches or when configure or start fails.
     */
    private void createCodec() throws Exception
    {
        String codecName = null;
        
        codecName = findCodecName();

        if (codecName==null)
        {
            Log.e(TAG, "cannot use hardware codecs for type: " + mType);
            throw new Exception("hardware codec unavailable for type: " + mType);
        }

        mCodecName = codecName;
        mCodec = MediaCodec.createByCodecName(codecName);

        mEnqueued = 0;
        mOutputed = new HashMap<Integer, Boolean>();
        
        mCheckAdaptiveCodecOutput = false;
        
        // Max-size keys let an adaptive decoder allocate for the largest expected resolution, so
        // later switches within that bound need no reconfiguration.
        if (mIsVideo && (mAdaptive || mWhitelisted)  && Build.VERSION.SDK_INT>18 && !mNoMaxResolution)
        {
        	if (mMaxWidth != 0)
        	{
        		mFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, mMaxWidth);
        		mFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, mMaxHeight);
        	}
        }

        if (Build.VERSION.SDK_INT >= 21) {
        	int max_width = mMaxWidth;
        	int max_height = mMaxHeight;

    		if(mSetMaxInputSize && mAdaptive){
    			// Example: a 1920x1088 bound gives 1920*1088*3/4 = 1,566,720 bytes, under the
    			// 2,097,152-byte cap, while 3840x2160 gives 6,220,800 and is capped to 2,097,152.
    			int maxsize = max_width * max_height * 3 / 4;
        		mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.min(maxsize, 2 * 1024 * 1024));
    		}
    		else{
        		mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);        		
    		}
		} else {
			mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
		}

        // With the flag set, configure runs under the same static lock as start and secure
        // queueing, so no other instance does those calls at the same moment.
        if (mSynchronizeForSecureQueueBuffer)
        {
        	synchronized( mSecureLock ) {
	        	try{
		        	// The surface is passed only for video and only while it is valid. An audio
		        	// codec, or a video codec whose surface was released, is therefore configured
		        	// to output into ByteBuffers.
		        	mCodec.configure(
		                mFormat,
		                (mSurface != null && mIsVideo) ? ((mSurface != null && mSurface.isValid()) ? mSurface : null) : null,
		                mCrypto,
		                0
		            );
	        	} catch (Exception e){
	        		mCodec.release();
	                e.printStackTrace();
	                throw new Exception("could not configure codec " + e.getMessage());
	        	}
        	}
        }
        else
        {
        	try{
	        	mCodec.configure(
	                mFormat,
	                (mSurface != null && mIsVideo) ? ((mSurface != null && mSurface.isValid()) ? mSurface : null) : null,
	                mCrypto,
	                0
	            );
        	} catch (Exception e){
        		mCodec.release();
                e.printStackTrace();
                throw new Exception("could not configure codec " + e.getMessage());
        	}
        }
        
        // Scaling mode applies only to codecs rendering to a surface and must follow configure.
        if (mIsVideo && mSurface != null)
        {
            mCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        }
                        
        // An adopted codec skips start. The buffer arrays are fetched right after start because
        // the old API addresses them by buffer index.
        if (!mCodecStarted)
        {
        	try{
        		if (mSynchronizeForSecureQueueBuffer)
        		{
        			synchronized( mSecureLock ) {
        				mCodec.start();
        			}
        		}
        		else
        		{
        			mCodec.start();
        		}

        		mCodecStarted = true;
        		
        		mInputBuffers = mCodec.getInputBuffers();        	
        		mOutputBuffers = mCodec.getOutputBuffers();        		
        	} catch(Exception e){
        		Log.e(TAG,"could not start codec " + mType + ": " + e.getMessage());
        		throw new Exception("could not start codec " + e.getMessage());
        	}
        }                        
    }

    private static final int TIMEOUT_US = 1000;

    /**
     * Polls the codec for at most one decoded buffer per call, waiting up to timeout_us on each
     * dequeue. Format and buffer-change events are absorbed and the loop dequeues again, so one
     * call may handle several events before a buffer or a timeout. A decoded buffer becomes one
     * entry in mOutputs and lowers mEnqueued, and an IllegalStateException recreates the codec.
     */
    private void dequeueBuffer(int timeout_us)
    {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        if (!mCodecStarted) return;

        boolean dequeue_done = false;
        int dequeue_result = 0;
        
        while (!dequeue_done)
        {
        	try {
        		dequeue_result = mCodec.dequeueOutputBuffer(info, timeout_us);
        	}
        	catch(IllegalStateException e)
        	{
        		e.printStackTrace();
        		Log.e(TAG,"Illegal state exception when calling dequeue output (will restart codec=" + mType + "/" + mCodecName + "), enqueued=" + mEnqueued);
        		recreateCodec();
        		return;
        	}

        	// A format change resets the audio stall counter and reloads the crop keys; keys that
        	// are absent keep their previous values.
        	if (dequeue_result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        	{
        		mOutputFormatChanged = true;
                mRecreateCodecRetries = 0;

        		mOutputFormat = mCodec.getOutputFormat();
        		boolean ok_crop_left = mOutputFormat.containsKey("crop-left");
        		if (ok_crop_left) mCropLeft = mOutputFormat.getInteger("crop-left");
        		boolean ok_crop_top = mOutputFormat.containsKey("crop-top");
        		if (ok_crop_top) mCropTop = mOutputFormat.getInteger("crop-top");
        		boolean ok_crop_right = mOutputFormat.containsKey("crop-right");
        		if (ok_crop_right) mCropRight = mOutputFormat.getInteger("crop-right");
        		boolean ok_crop_bottom = mOutputFormat.containsKey("crop-bottom");
        		if (ok_crop_bottom) mCropBottom = mOutputFormat.getInteger("crop-bottom");
        	}
        	else if (dequeue_result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        	{
        		mOutputFormatChanged = true;
                mRecreateCodecRetries = 0;

        		if (sOldAPI)
        		{
        			// Pending entries reference ByteBuffers from the replaced array, so they are
        			// discarded before the new array is fetched.
        			if (mOutputs.size()>0) mOutputs.clear();
        			mOutputBuffers = mCodec.getOutputBuffers();
        		}
        	}
        	else if (dequeue_result >= 0)
        	{
        		// Any real output means the adopted adaptive codec coped with the new stream, so
        		// the timeout watch ends.
        		if (mCheckAdaptiveCodecOutput && mCheckOutputBuffer)
        		{        			        			
        			mCheckAdaptiveCodecOutput = false;
        			mCheckOutputBuffer = false;
        		}
        		
        		if (sOldAPI && mOutputBuffers == null)
        		{
        			mOutputBuffers = mCodec.getOutputBuffers();
        		}

        		mGotOneFrame = true;        		

        		// A buffer can arrive before any format was seen, so the format is fetched here.
        		// Without a format the buffer cannot be described, so it is released unrendered
        		// and the call ends.
        		if (mOutputFormat == null)
        		{
        			try{        				
        				mOutputFormat = mCodec.getOutputFormat();
        				boolean ok_crop_left = mOutputFormat.containsKey("crop-left");
        				if (ok_crop_left) mCropLeft = mOutputFormat.getInteger("crop-left");
        				boolean ok_crop_top = mOutputFormat.containsKey("crop-top");
        				if (ok_crop_top) mCropTop = mOutputFormat.getInteger("crop-top");
        				boolean ok_crop_right = mOutputFormat.containsKey("crop-right");
        				if (ok_crop_right) mCropRight = mOutputFormat.getInteger("crop-right");
        				boolean ok_crop_bottom = mOutputFormat.containsKey("crop-bottom");
        				if (ok_crop_bottom) mCropBottom = mOutputFormat.getInteger("crop-bottom");        				
        			}
        			catch(Exception e){
        				Log.e(TAG,"could not get output format for type " + mType);
        				// release this buffer and stop
                        mEnqueued--;
                		mLastOutput = System.currentTimeMillis();
                		mCodec.releaseOutputBuffer(dequeue_result, false);
        				return;
        			}
        		}

        		if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        		{
        			Log.e(TAG,"end of stream received");

        			mEndOfStreamReceived = true;
        			// While a recreation is pending, the EOS buffer only marks the drain as
        			// finished. It is released without ever being passed to the caller.
        			if (mRecreateCodec)
        			{
        				// release the buffer, but don't send any callback 
                		mEnqueued--;
                		mLastOutput = System.currentTimeMillis();
                		releaseBuffer(dequeue_result, false, 0);
                		return;
        			}
        		}

                // get data to return
                ByteBuffer buffer = (sOldAPI) ? mOutputBuffers[dequeue_result] : mCodec.getOutputBuffer(dequeue_result);
                Object[] object = new Object[12];                                	

            	// Example: with mDtsOffset 5,000,000 and a codec timestamp of 40,000, the reported
            	// pts is 5,040,000. While the offset is still -1, the codec timestamp is reported
            	// unchanged.
            	Long pts = info.presentationTimeUs + (mDtsOffset==-1 ? 0 : mDtsOffset);

            	if (pts != null)
            	{
            		mLastPts = pts;            		
            		mGotPic = true;
            	}

                object[0] = buffer;
                object[1] = info.offset;
                object[2] = info.size;
                object[3] = pts;
                object[4] = info.flags;
                object[5] = (mIsVideo ? mOutputFormat.getInteger(MediaFormat.KEY_WIDTH) : null);
                object[6] = (mIsVideo ? mOutputFormat.getInteger(MediaFormat.KEY_HEIGHT) : null);
                object[7] = this;
                object[8] = dequeue_result;
                object[9] = mOutputFormat;
                // Buffer width minus the crop rectangle width, giving the unused margin. For a
                // 1920-wide buffer with crop-left 0 and crop-right 1279, this is 1920-(1279-0+1) =
                // 640; it is 0 when crop-right is 0 or absent.
                object[10] = (mIsVideo ? ((mCropRight!=0) ? (mOutputFormat.getInteger(MediaFormat.KEY_WIDTH)-(mCropRight-mCropLeft+1)) : 0) : null);
                object[11] = (mIsVideo ? ((mCropBottom!=0) ? (mOutputFormat.getInteger(MediaFormat.KEY_HEIGHT)-(mCropBottom-mCropTop+1)) : 0) : null);        		                                
                
                mOutputs.add(object);

                // Each delivered buffer offsets one earlier non-empty input, and its arrival time
                // feeds the 200 ms check in decodeFrame.
                mEnqueued--;
        		mLastOutput = System.currentTimeMillis();

        		// one output buffer per call
        		dequeue_done = true;
        	}
        	else
        	{
        		// Example: with a 500 ms timeout, the clock starts at 10,000 ms uptime on the
        		// first empty dequeue; an empty dequeue at 10,600 gives 600 > 500, so recreation
        		// is flagged and the native player is told.
        		if (mCheckAdaptiveCodecOutput)
        		{
        			if (mCheckOutputBuffer)
        			{
        				long d = SystemClock.uptimeMillis()-mNoOutputBufferTime;
        				if (d>mFormatChangeTimeout)
        				{
        					HSSLog.warn(TAG, "adaptive codec format change timeout, recreating codec");
        					mCheckAdaptiveCodecOutput = false;
        					mCheckOutputBuffer = false;        					
        					mRecreateCodec = true;
        					notify_format_change_timeout(mPlayerContext);
        				}
        			}
        			else
        			{
        				mCheckOutputBuffer = true;
        				mNoOutputBufferTime = SystemClock.uptimeMillis();
        			}
        		}
        		
        		// we exit if there is nothing now
                break;
        	}        	
        }
    }
    
    /**
     * Fills one codec input buffer from a packet and queues it. Returns true when the packet was
     * consumed: queued, replaced by an empty buffer, or discarded because the codec would not
     * start. Returns false when the caller must offer the same packet again; a null data queues
     * EOS. CryptoException propagates, and other queueing errors return false.
     */
    private boolean enqueueInputBuffer(ByteBuffer data, MediaCodec.CryptoInfo info, long dts, long pts, long duration, int flags, int dts2, int[] ret)
    {
        buffer = null;  
        dropped = false;

        // Collapses the caller's flags to the sync-frame flag when they equal exactly the
        // key-frame flag, and to 0 otherwise. An EOS flag passed in is dropped here, because EOS
        // is keyed on data being null.
        flags = (flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;

        num_subsamples = 0;        
        position = 0;
        encrypted.clear();
        clear.clear();
        
        // A codec left unstarted after ADTS reconfiguration is started here on demand; if start
        // fails the packet is discarded by returning true.
        if (!mCodecStarted)
        {
        	try
        	{
        		mCodec.start();
        		mCodecStarted = true;
                if (sOldAPI)
                {
                	mInputBuffers = mCodec.getInputBuffers();
                	mOutputBuffers = mCodec.getOutputBuffers();
                }
        	}
        	catch(Exception e)
        	{
        		Log.e(TAG,"could not start codec " + mType + ", dumping packet: " + e.getMessage());
        		return true;
        	}
        }

        buf = -1;
        try{        	
        	// A zero timeout never blocks. A negative index means no input buffer is free, and the
        	// method returns false so the packet is retried.
        	buf = mCodec.dequeueInputBuffer(0);
        }catch(IllegalStateException e){
            Log.e(TAG,"Illegal state Exception when calling dequeue buffer (" + mType + "): " + e.getMessage());
            if (recreateCodec() == 0){
                Log.e(TAG,"recreated codec: " + mType);
            }else{
                Log.e(TAG,"recreated codec failed: " + mType);
            }
            return false;
        }

        if(buf >= 0)
        {
            buffer = (sOldAPI) ? mInputBuffers[buf] : mCodec.getInputBuffer(buf);
            if (sOldAPI)
            {
            	// Array buffers keep the position and limit of their last use, so they are cleared
            	// before writing.
            	buffer.clear();
            }
            
            // check if this is end of stream
            if(data == null){
                // EOS is queued as an empty buffer carrying only the EOS flag, with no crypto info
                // even on encrypted streams.
                flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                mCodec.queueInputBuffer(buf, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);                                                	
                return true;
            }

            // After the codec has delivered EOS it accepts no input until flushed, so the first
            // real packet afterwards flushes it.
            if (mEndOfStreamReceived)
            {
            	mEndOfStreamReceived = false;
            	
            	// flush to be able to queue other buffers
            	mCodec.flush();
            }

            // Length-prefixed packets: parameter sets are injected first if the codec does not
            // have them yet, each recorded as a clear subsample. Then every NAL is copied behind a
            // 00 00 01 start code while the subsample sizes are rebuilt.
            if(mIsAvc || mIsHvcc)
            {
                // we need to send sps/pps when the first IDR frame arrives
                if (!mSentPPS && mSPS != null)
                {
                    if (mIsHvcc)
                    {
                    	mSPS.position(0);
                        buffer.put(mSPS);
                        position = buffer.position();
                        buffer.put(mSPS);
                        
                        num_subsamples += 1;
                        clear.add(buffer.position() - position);
                        encrypted.add(0);

                        flags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                    }
                    else
                    {
                        // clear() rewinds the stored sets to position 0 so that put copies each
                        // one whole, including its 4-byte start code.
                        mSPS.clear();
                        mPPS.clear();
                        position = buffer.position();
                        buffer.put(mSPS);

                        num_subsamples += 1;
                        clear.add(buffer.position() - position);
                        encrypted.add(0);

                        position = buffer.position();
                        buffer.put(mPPS);

                        clear.add(buffer.position() - position);
                        encrypted.add(0);

                        num_subsamples += 1;
                        position = buffer.position();
                        
                        flags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                    }

                    // From here on, in-band or stored parameter sets are not injected again until
                    // flush or recreateCodec clears the flag.
                    mSentPPS = true;

                    // send SPS/PPS in a buffer of their own
                    if (mSendSPSPPSSeparately)
                    {
                    	// save current position
                    	int limit = buffer.position();

                        // put position back to the beginning
                    	buffer.position(0);
                    	// The buffer is queued from offset 0 with the parameter-set length; the
                    	// mark and limit set here leave the copied bytes unchanged.
                    	buffer.mark();

                    	// set limit to the current position (end of the sps/pps)
                    	buffer.limit(limit);

                    	flags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;

                    	// The parameter-set buffer is queued with flags 0 and timestamp 0.
                    	// Returning false makes decodeFrame ask for a retry, so the same packet
                    	// fills the next buffer without another injection.
                    	mCodec.queueInputBuffer(buf, 0, limit, 0, 0);

                    	// Old-API codecs are polled once here, so an output ready at this point is
                    	// collected before the retry.
                    	if (sOldAPI) dequeueBuffer(TIMEOUT_US);

                    	return false;
                    }
                }

                // Each packet starts again at the first subsample of the caller's CryptoInfo.
                round = 0;

                // data = buffer containing one or more length-prefixed NAL units, replaced by 001 start codes
                while (data.remaining() > 0 && !dropped)
                {
                	size = 0;

                	if (mNalUnitLengthSize == 4)
                	{
                		size = data.getInt();
                	}
                	else if (mNalUnitLengthSize == 2)
                	{
                		// getShort is signed, so a 2-byte length of 0x8000 or more reads as
                		// negative and ends the NAL walk below.
                		size = data.getShort();
                	}
                	else
                	{
                		if (bsize==null) bsize = new byte[mNalUnitLengthSize];
                		data.get(bsize);
                		index = 0;
                		while (index<mNalUnitLengthSize){
                			// Big-endian assembly of the length. Example: a 3-byte prefix 00 01 2C
                			// gives 0<<16 + 1<<8 + 44 = 300.
                			size += (bsize[index] << ((mNalUnitLengthSize-index-1)*8));
                			index++;
                		}                		
                	}

                	// A negative length, or one longer than what remains, stops the walk; bytes
                	// already copied for this packet are still queued.
                	if (size<0 || size>data.remaining())
                	{
                		break;
                	}                		

                	// Before the first IDR, each AVC NAL header is inspected. HEVC skips
                	// inspection and counts as started immediately.
                	if (mStarted || mIsHvcc)
                	{
                        if (mIsHvcc) mStarted = true;
                	}
                	else
                	{
                		try{
                			// parse the start of the NAL unit header
	                		data.mark();
	                		// mark/reset around the peek leaves data at the NAL start, so the copy
	                		// below includes the NAL header byte.
	                		data.get(tmp, 0, Math.min(size, tmp.length));

	                		reader = new CAVLCReader(new ByteArrayInputStream(tmp));
	                		// The low five bits of the first NAL byte are the H.264 nal_unit_type:
	                		// 1 non-IDR slice, 5 IDR slice, 6 SEI, 7 SPS, 8 PPS and 9 access unit
	                		// delimiter.
	                		type = (reader.readByte() & 0x1f);
	                		
	                		if (type == 1)
	                		{
	                			// In a slice header, the first unsigned Exp-Golomb value is
	                			// first_mb_in_slice and the second is slice_type.
	                			reader.readUE("ue");
	                			slice_type = reader.readUE("ue");
	                		}
	                		else if (type == 5)
	                		{
	                			// An IDR arriving before the parameter sets were delivered gets
	                			// the stored SPS and PPS written in front of it, with the
	                			// codec-config and sync flags added.
	                			if (!mSentPPS && mSPS != null)
	                			{
	    	                        mSPS.clear();
	    	                        mPPS.clear();
	    	                        position = buffer.position();
	    	                        buffer.put(mSPS);
	    	                        num_subsamples += 1;
	    	                        clear.add(position);
	    	                        encrypted.add(0);
	
	    	                        position = buffer.position();
	    	                        buffer.put(mPPS);
	    	                        clear.add(buffer.position() - position);
	    	                        encrypted.add(0);
	
	    	                        position = buffer.position();
	
	                                num_subsamples += 1;
	                                
	                                flags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG | MediaCodec.BUFFER_FLAG_SYNC_FRAME;
	                                mSentPPS = true;
	                			}
	                			
	                			// we can use the value of DTS as offset
	                        	if (mDtsOffset == -1) mDtsOffset = dts;
	                        	// Setting mStarted ends header inspection for the rest of this
	                        	// packet and all later ones. Until then, every packet is replaced
	                        	// by an empty buffer at the end of this method.
	                        	mStarted = true;
	                		}
	                		else if (type == 9)
	                		{
	                			ignore_nal = false;
	                		}
	                		else if (type == 6)
	                		{
	                			ignore_nal = false;
	                		}
	                		else if (type == 7)
	                		{
	                			// An in-band SPS seen before the first IDR counts as delivering
	                			// the parameter sets, unless such sets are being stripped.
	                			if (!mSentPPS && !mIgnoreSPSInStream)
	                			{
	                                flags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
	                                mSentPPS = true;
	                			}
	                			else if (mIgnoreSPSInStream)
	                			{
	                				// skip this SPS
	                				data.reset();
		                	    	 // Skipping a NAL means going back to its start, jumping past
		                	    	 // its payload, and re-marking, so that the finally block's
		                	    	 // reset lands after the skipped NAL and not on it.
		                	    	 data.position(data.position()+size);
	                        		 data.mark();
	                                
	                                if (info != null && info.numSubSamples > 0)
	            					{
	        	                    	// The skipped NAL's bytes plus its length prefix come out
	        	                    	// of the current subsample's clear count. Example: clear
	        	                    	// 120, NAL 20, prefix 4 leaves 96; if they use up the
	        	                    	// subsample, the next one is taken instead.
	        	                    	if (info.numBytesOfClearData[round] > size + mNalUnitLengthSize)
	        	                    	{
	        	                    		info.numBytesOfClearData[round] = info.numBytesOfClearData[round] - (size + mNalUnitLengthSize);
	        	                    	}
	        	                    	else
	        	                    	{
	        	                    		round++;
	        	                    		continue;
	        	                    	}
	            					}
	                                continue;
	                			}
	                		}
	                		else if (type == 8 && mIgnoreSPSInStream)
	                		{
	                			// skip this PPS
	                			data.reset();
		                	    	 data.position(data.position()+size);
	                        		 data.mark();                 		 
	            	                    
	                             if (info != null && info.numSubSamples > 0)
	         					 {
	        	                    	if (info.numBytesOfClearData[round] > size + mNalUnitLengthSize)
	        	                    	{
	        	                    		info.numBytesOfClearData[round] = info.numBytesOfClearData[round] - (size + mNalUnitLengthSize);
	        	                    	}
	        	                    	else
	        	                    	{
	        	                    		round++;
	        	                    		continue;
	        	                    	}
	         					}
	                             continue;
	                		}
	                	}
                		catch(IOException e){
                			e.printStackTrace();
	                	}
                		finally
                		{
		                	// Returns to the mark: the NAL start after a peek, or the point after
		                	// a skipped NAL.
		                	data.reset();
                		}
                	}			                	                	                	    
                	
            		// At least 4 free bytes are needed before writing the 3-byte start code. With
            		// fewer, the packet is marked dropped and its data is cut so nothing more is
            		// copied.
            		if ((buffer.capacity() - buffer.position()) >= 4)
        			{
                		// add 001 before copying data
                        buffer.put((byte) 0x00);
                        buffer.put((byte) 0x00);
                        buffer.put((byte) 0x01);
                        
                        delim_size = 3;

                        // The limit of data is narrowed to this NAL so the bulk put copies exactly
                        // one NAL. If the codec buffer cannot hold it, the packet is marked
                        // dropped and the limit is set to the current position, so none of it is
                        // copied.
                        if (data.position()+size <= data.capacity())
                        {
	                    	try{
	                    		// set limit according to NALU size
	                    		bufsize = buffer.capacity() - buffer.position();
	                    		if (size > bufsize)
	                    		{
	                    			Log.e(TAG, "error when copying to buffer, avail is " + bufsize + " but need " + size);
	                    			size = bufsize;
	                    			dropped  = true;                    			
	                    			data.limit(data.position());
	                    		}
	                    		else{
	                    			data.limit(data.position()+size);
	                    		}
	                    	}
	                    	catch(Exception e){
	                    		e.printStackTrace();
	                    		Log.e(TAG, "error setting limit on input, position is " + data.position() + ", size to add is " + size + " and capacity is " + data.capacity());
	                    	}
                        }
                        else
                        {
                        	Log.e(TAG, "error of input size for this packet");
                        	dropped = true;                        	
                 			data.limit(data.position());                 			
                        }
        			}
                	else
                	{
                    	Log.e(TAG,"error when copying to buffer, need 4 bytes for NALU delimiter");
                    	dropped = true;                    	
             			data.limit(data.position());                        	
                	}

                	// Copies the NAL payload, or nothing at all when limit equals position.
                	buffer.put(data);
                	num_subsamples += 1;

                	if (info != null)
                	{
                    	// The clear part of the subsample changes by the start code length minus
                    	// the replaced prefix length. With 4-byte prefixes that is 3-4 = -1, so a
                    	// subsample with 100 clear bytes becomes 99.
                    	info.numBytesOfClearData[round] += (delim_size-mNalUnitLengthSize);

                    	// A NAL plus start code that fits strictly inside the remaining clear
                    	// bytes is recorded as an all-clear subsample and subtracted. Otherwise
                    	// the NAL closes the subsample. Example: remaining clear 99, encrypted
                    	// 900, NAL size 996: 996+3 = 999 is not below 99, so (99, 900) is recorded
                    	// and round advances.
                    	if (size + delim_size < info.numBytesOfClearData[round])
                    	{ 
                        	clear.add(size + delim_size);
                        	encrypted.add(0);                    		
                        	                		
                        	// remove the size from the clear data
                        	info.numBytesOfClearData[round] -= size + delim_size;
                    	}
                    	else
                    	{
                    		if (info.numBytesOfClearData[round]+info.numBytesOfEncryptedData[round]!=(size+delim_size))
                    		{
                    			Log.e(TAG,"inconsistent clear/encrypted data value, should have " + info.numBytesOfClearData[round] + "+" + info.numBytesOfEncryptedData[round] + "but got a total of " + (size + delim_size));
                    		}
                        	clear.add(info.numBytesOfClearData[round]);
                        	encrypted.add(info.numBytesOfEncryptedData[round]);
                        	round++;
                    	}
                	}
                	
                	// reset limit
                	data.limit(data.capacity());                	
                } // while data remaining         		
            }
            else // not avcC/hvcC
            {
                // Annex B video and audio: packets already carry their framing and are copied as a
                // whole. Only an ADTS header check or a single in-band SPS search happens first.
                sps_start = -1;
                sps_end = -1;

                if (!mIsVideo)
                {                	
                	// The packet mark is set before peeking at the header, so the reset below puts
                	// the header back into the copy.
                	if (mIsADTS)
                	{
                		size = data.remaining();
                		data.mark();
                		try{
                			data.get(tmp, 0, Math.min(size, 9));
    		        		reader = new CAVLCReader(new ByteArrayInputStream(tmp));
                			int i = reader.readByte();
                			// An ADTS frame starts with a 12-bit sync word of all ones. The second
                			// byte's top nibble must be all ones and its two layer bits zero; a
                			// frame failing either check is replaced by an empty buffer.
                			if (i != 0xff)
                			{
            	                Log.e(TAG,"wrong ADTS frame!");
            	                mCodec.queueInputBuffer(buf, 0, 0, dropped ? pts-mDtsOffset : 0, 0);
            	        		return true;                				
                			}
                		
                			i = reader.readByte();                		
                			if ((i >>4) != 0x0f || ((i & 0x06)) !=0)
                			{		                					
            	                Log.e(TAG,"wrong ADTS frame!");
            	                mCodec.queueInputBuffer(buf, 0, 0, dropped ? pts-mDtsOffset : 0, 0);
            	        		return true;                				
                			}
                			
                			// we have a valid header, configure the codec from it once
                			if (!mStarted)
                			{                					                			
                				// In the third header byte, the top two bits are the profile
                				// (object_type = profile+1) and the next four are the frequency
                				// index. Its low bit plus the next byte's top two bits form the
                				// 3-bit channel configuration. Example: bytes 0x50, 0x80 give
                				// object type 2, index 4 and 2 channels.
                				i = reader.readByte();
                				int object_type = (i>>6) + 1;
                				int freq_idx = (i >>2) & 0x0f;
        		                int channel_cfg = ((reader.readByte() >>6) | ((i & 0x01)<<2));
        		                
        		                // Index 4, and indexes 10 and up, keep the 44100 default.
        		                int frequency = 44100;
        		                switch(freq_idx)
        		                {
        		                case 0:
        		                    frequency = 96000; break;
        		                case 1:
        		                    frequency = 88200; break;
        		                case 2:
        		                    frequency = 64000; break;
        		                case 3:
        		                    frequency = 48000; break;
        		                case 5:
        		                    frequency = 32000; break;
        		                case 6:
        		                    frequency = 24000; break;
        		                case 7:
        		                    frequency = 22050; break;
        		                case 8:
        		                    frequency = 16000; break;
        		                case 9:
        		                    frequency = 12000; break;
        		                default:
        		                    break;
        		                }
        		                                                		   
        		   				ByteArrayOutputStream out = new ByteArrayOutputStream(2); 
        	    		        // Builds an AudioSpecificConfig: 5 bits of object type, 4 bits of
        	    		        // frequency index, then 4 bits of channel configuration. For type
        	    		        // 2, index 4 and 2 channels: (2<<3)|(4>>1) = 0x12, then
        	    		        // ((4&1)<<7)|(2<<3) = 0x10.
        	    		        out.write((((object_type & 0x1f) << 3) | (0x07 & ((freq_idx >> 1) & 0x07))));

        	    		        // For object type 5, an extension frequency index three below the
        	    		        // core index is appended, and three more bytes follow the first.
        	    		        // Example: index 6 (24000 Hz) gives 3, which the table maps to
        	    		        // 48000.
        	    		        if (object_type == 5)
        	    		        {
        	    		        	int ext_idx = freq_idx - 3;
        	    		        	
        	    		        	out.write(((0x01 & freq_idx) << 7) | (0x0f & channel_cfg)<<3 | (0x07 & ((ext_idx >> 1) & 0x07)));
        	    		        	out.write(((0x01 & ext_idx) << 7) | 0x08);
        	    		        	out.write(0);
        	    		        }
        	    		        else
        	    		        {
        	    		        	out.write(((0x01 & freq_idx) << 7) | (0x0f & channel_cfg)<<3);
        	    		        }                		

            	    		        byte[] tmp = out.toByteArray();

            	    		        mFormat.setByteBuffer("csd-0", ByteBuffer.wrap(tmp));

        		                mFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, frequency);
        		                mFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channel_cfg);

        		                // The codec is reconfigured with the csd-0 derived from the
        		                // header. Pre-21 codecs are released and recreated, by recorded
        		                // name or else by type, while newer ones are reset in place.
        		                if (sOldAPI)
        		                {
        		                	String name = mCodecName;
        		                    
        		                    mCodec.release();
        		                    
        		                    try{
    	        		                if (name != null){
    	        		                	 mCodec = MediaCodec.createByCodecName(name);
    	        		                } else{
    	        		                     mCodec = MediaCodec.createDecoderByType(mType);
    	        		                }
        		                    }
        		                    catch(Exception e){
                                        Log.e(TAG, "error re-creating audio codec");
        		                    	return false;
        		                    }
        		                        
        		                }
        		                else{
        		                	mCodec.reset();
        		                }

                                // configure leaves the codec stopped. Clearing mCodecStarted makes
                                // the next call start it, and returning false makes decodeFrame
                                // offer this same frame again.
                                mCodec.configure(mFormat, null, mCrypto, 0);
                                mCodecStarted = false;
                                
                                mOutputFormat = null;
                                mStarted = true;                								
                                
                                return false;
                			}
                			else
                			{
                				// Once the codec is configured, the header bytes are put back so
                				// the whole ADTS frame, header included, reaches the codec.
                				data.reset();
                			}
                    	}
                    	catch(Exception e){
                    		data.reset();
                    	}                    	
                	}
                } // video
                else
                {
                    // Start codes and NAL headers are read byte by byte in big-endian order; the
                    // mark records the packet start to return to after the scan.
                    data.order(ByteOrder.BIG_ENDIAN);
                    data.mark();

                    // Scanning runs on every packet when the profile is forced. Otherwise it runs
                    // only for H.264 while the parameter sets have not been seen, which in
                    // practice means the first started packet.
                    if (mForceHighProfile || (!mSentPPS && mType.equals(MIME_TYPE_H264)))
                    {
                        HSSLog.debug(TAG, "H264/HEVC: looking for SPS/PPS in frame");
                        remove_previous_nal = false;

                        while (data.remaining()>0)
                        {
                        	// Only 4-byte start codes (three zero bytes) are recognized.
                        	// Short-circuit gets consume one to three bytes on a failed attempt,
                        	// and the inner loop then skips any further zeros up to the 01.
                        	if ( (data.get() == 0x00) && (data.get() == 0x00) && (data.get() == 0x00) )
                        	{
                           		while (data.get() != 0x01){}

                                int nal_type = (data.get() & 0x1f);
                                HSSLog.debug(TAG, "H264/HEVC: one NALU of type " + nal_type);

                                // A non-SPS NAL came first, so the mark moves to this NAL's 4-byte
                                // start code. The final reset then skips every NAL ahead of the
                                // SPS when copying.
                                if (remove_previous_nal)
                                {
		                        	int ndx = data.position();
            	                	data.position(ndx-5);
            	                	data.mark();
            	                	data.position(ndx);
		                        	remove_previous_nal = false;                                	
                                }

                        		// The first non-SPS NAL after an SPS marks the SPS end, at the
                        		// start of that NAL's 4-byte start code.
                        		if (nal_type != 7)
                        		{
                        			if (!mSentPPS && sps_start < 0)
                        			{
                        				remove_previous_nal = true;
                        			}
                        			
        	                        if (sps_start < 0) continue;
                        			
                        			HSSLog.debug(TAG, "found SPS end");
        	                        sps_end = data.position() - 5;
        	                        break;
                        		}
                        		else
                        		{
                        			HSSLog.debug(TAG, "found SPS in stream");
                        			sps_start = data.position() - 1;
            	                }        		
                        	}
                        } // while data remaining                    	
                    }
                    
                    // Restores the full limit and rewinds to the mark: the packet start, or later
                    // if leading NALs were cut.
                    data.limit(data.capacity());
                    data.reset();

                    // Parses the SPS bytes, header included, and raises profile_idc below 100 to
                    // 100. It clears the VUI video-signal, colour and chroma-location flags and
                    // raises both buffering limits to num_ref_frames, or pins them to
                    // mLimitRefFrameBuffering. Example: num_ref_frames 4, max_dec_frame_buffering
                    // 2 and a limit of 2 end at 2.
                    if ((mForceHighProfile || mLimitRefFrameBuffering>0) && sps_end > 0)
                    {
                    	try {
	                        HSSLog.debug(TAG, "H264: loading SPS for potential modification");
	                        new_sps = new SPS();
	                         byte[] sps_e = new byte[sps_end-sps_start];
	                         data.position(sps_start);
	                         data.get(sps_e);                              
	                         data.reset();
	                         new_sps.load(sps_e, 0, sps_e.length);
	                         
	                         if (new_sps.profile_idc < 100)
	                         {
	                             new_sps.profile_idc = 100;
	                         }
	
	                         SPS.VUIParameters vUIParams = new_sps.vuiParams;
	                         if (vUIParams != null)
	                         {
	                         	vUIParams.video_signal_type_present_flag = false;
	                             vUIParams.colour_description_present_flag = false;
	                             vUIParams.chroma_loc_info_present_flag = false;                                   
	                             
	                             if (vUIParams.bitstreamRestriction != null)
	                             {
	                                 if (vUIParams.bitstreamRestriction.max_dec_frame_buffering < new_sps.num_ref_frames)
	                                 {
	                                     vUIParams.bitstreamRestriction.max_dec_frame_buffering = new_sps.num_ref_frames;
	                                 }
	                                 if (mLimitRefFrameBuffering>0)
	                                 {
	                                	 vUIParams.bitstreamRestriction.max_dec_frame_buffering = mLimitRefFrameBuffering;
	                                 }
	                                 if (vUIParams.bitstreamRestriction.num_reorder_frames < new_sps.num_ref_frames)
	                                 {
	                                     vUIParams.bitstreamRestriction.num_reorder_frames = new_sps.num_ref_frames;
	                                 }
	                                 if (mLimitRefFrameBuffering>0)
	                                 {
	                                	 vUIParams.bitstreamRestriction.num_reorder_frames = mLimitRefFrameBuffering;
	                                 }	                                                                        
	                             }
	                         }
                    	}
                        catch(Exception e){
                        	// A parse failure leaves new_sps null, so the packet is copied with
                        	// its original SPS.
                        	new_sps = null;
                        }
                    }
                }

                // timestamps are already 0-based here
            	mDtsOffset = 0;                	
            	
            	// The Annex B and audio path has no IDR gate: any packet that reaches here starts
            	// the stream.
            	if (!mStarted)
            	{
                  	mStarted = true;
            	}
                
                // Copies the packet up to the SPS, then the bytes from new_sps.write() in its
                // place, then everything from the following start code on.
                if (sps_end > 0 && new_sps != null)
                {
                	data.limit(sps_start);
                    buffer.put(data);
                    buffer.put(new_sps.write());  
                    data.limit(data.capacity());
                    data.position(sps_end);
                    buffer.put(data);
                }
                else
                {
                    buffer.put(data);
                }                
            }

            // A started, undropped packet is queued with its real size; otherwise an empty buffer
            // takes its place so the dequeued input slot is still handed back.
            if (mStarted && !dropped)
            {
            	// (remember that we sent pps/sps case)
            	if (!mSentPPS)
            	{
                    mSentPPS = true;
            	}
            		        	
    	       	try{
                    if (mEncrypted && info != null)
                    {
                    	// A packet with no NAL-level subsamples, as on the Annex B or audio path,
                    	// becomes one subsample of 0 clear bytes and data.position() encrypted
                    	// bytes.
                    	if (num_subsamples == 0)
                    	{
                            num_subsamples = 1;
                            clear.add(0);
                            encrypted.add(data.position());
                        }                                                	

                        // The caller's subsample arrays are replaced with the rebuilt counts, one
                        // entry per recorded subsample. Other fields of info are left as the
                        // caller set them.
                        info.numSubSamples = clear.size();
                        info.numBytesOfClearData = new int[clear.size()];
                        index = 0;
                        while (index<clear.size())
                        {
                        	info.numBytesOfClearData[index]=clear.get(index);
                        	index++;
                        }
                        info.numBytesOfEncryptedData = new int[clear.size()];
                        index = 0;
                        while (index<clear.size())
                        {
                        	info.numBytesOfEncryptedData[index]=encrypted.get(index);
                        	index++;
                        }

                        // The device flag from the static initializer also forces secure queueing
                        // under the shared lock.
                        if (mIsBTV || mSynchronizeForSecureQueueBuffer)
                        {
                    		synchronized( mSecureLock ) {                    			
        	            	    // The codec sees pts minus the offset. Example: with offset
        	            	    // 5,000,000, a pts of 5,040,000 is queued as 40,000.
        	            	    mCodec.queueSecureInputBuffer(buf, 0, info, pts-mDtsOffset, flags);
                    		}
                        }
                        else
                        {                		
    	            	    mCodec.queueSecureInputBuffer(buf, 0, info, pts-mDtsOffset, flags);
                        }
                    }
                    else
                    {
                    	// The filled length is buffer.position(), because everything was written
                    	// from offset 0.
                    	mCodec.queueInputBuffer(
                        	buf, 
                        	0, 
                        	buffer.position(), 
                        	pts-mDtsOffset, 
                        	flags
                        );
                    }
                    
                    // Only non-empty buffers count as pending, because an empty one produces no
                    // output to wait for.
                    if (buffer.position() > 0)
                    {
                        mEnqueued += 1;
                    }
                    return true;
                } 
    	       	catch(Exception e){
                	e.printStackTrace();
                	Log.e(TAG,"could not enqueue buffer ("+mType+"): " + e.getMessage());
    	       		try{
    	       			// The dequeued input buffer must go back to the codec either way, so an
    	       			// empty one is queued in its place.
    	       			mCodec.queueInputBuffer(buf, 0, 0, pts-mDtsOffset, 0);
    	       		}catch(Exception e2){
    	       		}
	                // A CryptoException is rethrown so decodeFrame can return DECODE_DRM_ERROR
	                // with its error code.
	                if (e instanceof MediaCodec.CryptoException)
	                {
	                	throw e;
	                }
                    return false;
                }                              
            } // mStarted
            else
            {
            	HSSLog.warn(TAG, "ignoring frame, queuing empty buffer, dropped: " + dropped);
            	try{
            		// A dropped packet keeps its timestamp on the empty buffer; a packet ignored
            		// before the stream started gets 0.
            		mCodec.queueInputBuffer(buf, 0, 0, (dropped ? (pts-mDtsOffset) : 0), 0);
            	}catch(Exception e){
                	e.printStackTrace();
            		HSSLog.error(TAG, "Exception when queuing empty buffer");
            	}
            	if (dropped)
            	{
            		// Tells decodeFrame to report the packet as dropped instead of queued.
            		ret[0] = 1;
            	}
            	return true;            	
            }        
        }
        else
        {
            return false;
        }
    }

    /**
     * Sets csd-0 for AAC. Init data whose first 5 bits give a non-zero object type is used as it
     * is. Otherwise a config is synthesized from the sample rate, the channel count and the codec
     * tag, which also decides ADTS mode.
     */
    private void extractAACInfo(MediaFormat mf, int codec_tag, ByteBuffer initdata)
    {
    	// we have init data, use it
    	if (initdata != null && initdata.capacity()>0 && ((initdata.get(0) >>3) & 0x1f) != 0)
    	{
    		String str2 = "";
            try {
            	int index = 0;
            	while (index<initdata.capacity())
            	{
        			str2 = str2 + String.format("%02x", initdata.get()) + " ";
            		index += 1;
            	}
            	// The dump loop advanced the position with relative get(), so clear() rewinds it
            	// and the codec reads csd-0 from byte 0.
            	initdata.clear();
			} catch (Exception e) {
				Log.e(TAG, "error printing AAC init data info: " + e.getMessage());
				e.printStackTrace();
			}
    		mf.setByteBuffer("csd-0", initdata);
    		return;
    	}

		// These tag values, 0 included, mark packets as ADTS frames; enqueueInputBuffer then
		// checks each header and reconfigures the codec from the first valid one.
		if (codec_tag==0x0f || codec_tag==0 || codec_tag==0x64617061)
		{
			mIsADTS = true;

			// enable ADTS mode in the MediaCodec
            mf.setInteger("is-adts", 1);
		}

    	// missing extradata or wrong format in the extradata for the AAC codec configuration     		
    	int obj_type = 2;
        int frequency = mSampleRate;
        
        if (codec_tag == 0x48434141)
        {
            // AAC-HE
            obj_type = 5;
        }

        int freq_index = 4; // default to 44100

        // Rates not listed here, such as 12000, keep index 4, which stands for 44100.
        switch (frequency)
        {
        case 96000:
            freq_index = 0; break;
        case 88200:
            freq_index = 1; break;
        case 64000:
            freq_index = 2; break;
        case 48000:
            freq_index = 3; break;
        case 32000:
            freq_index = 5; break;
        case 24000:
            freq_index = 6; break;
        case 22050:
            freq_index = 7; break;
        case 16000:
            freq_index = 8; break;
        default:
            break;
        }

        int channels = mChannels;
        // Eight channels are written as channel configuration 7. A count of 7, or more than 8,
        // throws, and prepareMediaFormat catches that and logs it.
        if (channels == 8)
        {
        	channels = 7;
        }
        else if (channels == 7 || channels > 8)
        {
        	throw new InvalidParameterException("Do not support that many channels");
        }
                        
        ByteArrayOutputStream out = new ByteArrayOutputStream(2); 
        
        // First byte: the 5-bit object type, then the top three bits of the 4-bit frequency index.
        // For type 2 at 48000 Hz (index 3): (2<<3)|1 = 0x11.
        out.write((((obj_type & 0x1f) << 3) | (0x07 & ((freq_index >> 1) & 0x07))));
        if (obj_type == 5)
        {
            // extension sample rate is twice the core sample rate in HE mode
            int ext_freq_index = 5;
            // Example: a core rate of 24000 doubles to 48000, giving index 3. A doubled rate of
            // 32000 keeps the initial 5, and unlisted doubled rates get 4.
            switch (frequency * 2)
            {
                case 96000: ext_freq_index = 0; break;
                case 88200: ext_freq_index = 1; break;
                case 64000: ext_freq_index = 2; break;
                case 48000: ext_freq_index = 3; break;
                case 32000: break;
                case 24000: ext_freq_index = 6; break;
                case 22050: ext_freq_index = 7; break;
                case 16000: ext_freq_index = 8; break;
                default:
                    ext_freq_index = 4;
            }
            
            // The core index's low bit, the 4-bit channel configuration and the extension index's
            // top three bits. The next bytes carry the extension index's low bit, a fixed 0x08 and
            // a zero byte.
            out.write(((0x01 & freq_index) << 7) | (0x0f & channels)<<3 | (0x07 & ((ext_freq_index >> 1) & 0x07)));
            out.write(((0x01 & ext_freq_index) << 7) | 0x08);
            out.write(0);
        }
        else
        {
        	out.write(((0x01 & freq_index) << 7) | (0x0f & channels)<<3);
        }                		

        byte[] tmp = out.toByteArray();

        mf.setByteBuffer("csd-0", ByteBuffer.wrap(tmp));              
    }

    /**
     * Reads H.264 init data in one of two forms: an avcC record (first byte 1), or Annex B SPS
     * then PPS, each behind a 4-byte start code. Found sets become start-code-prefixed mSPS/mPPS
     * and csd-0/csd-1, mSentPPS is set, and width and height come from the SPS when not given.
     */
    private void extractH264Info(MediaFormat mf, ByteBuffer stream_props)
    {
        if (stream_props.get(0) == 1) 
        {
            HSSLog.debug(TAG, "H264 init data is an avcC atom");
            // The first six header bytes plus at least one more are needed before any length is
            // read.
            if (stream_props.capacity() < 7) {
                throw new InvalidParameterException("Extradata too small");
            }
            mIsAvc = true;

            // byte 0: version
            // byte 1: profile
            // byte 2: profile compatibility
            // byte 3: level
            // byte 4: low 2 bits = NAL unit length size - 1
            // byte 5: low 5 bits = number of sps sets to follow
            int num = 4;
            // The low two bits of byte 4 give the prefix length minus one: 0xFF gives 4-byte
            // prefixes, and 0xFC gives 1.
            mNalUnitLengthSize = 1 + (stream_props.get(num) & 3);
            int num_sps = stream_props.get(++num) & 0x1f;
            num++;
            stream_props.position(num);
            int index = 0;
            while (index<num_sps)
            {
                // Each set is a 16-bit big-endian length followed by that many bytes. The copy
                // goes behind the 00 00 00 01 written by putInt(1); with several SPS entries, only
                // the last stays in mSPS.
                int size = stream_props.getShort();

                ByteBuffer sps = ByteBuffer.allocateDirect(size + 4);
                sps.order(ByteOrder.BIG_ENDIAN);
                sps.putInt(1);
                stream_props.get(sps.array(), sps.arrayOffset() + 4, size);
                mSPS = sps;
                
                try
                {
                    SPS sps_object = new SPS();
                    sps_object.load(sps.array(), sps.arrayOffset() + 4, size);
                    HSSLog.error(TAG, "SPS profile: " + sps_object.profile_idc);
                    HSSLog.error(TAG, "SPS level: " + sps_object.level_idc);
                    HSSLog.error(TAG, "SPS num_ref_frame: " + sps_object.num_ref_frames);
                    HSSLog.error(TAG, "SPS pic_width_in_mbs_minus1: " + sps_object.pic_width_in_mbs_minus1);
                    HSSLog.error(TAG, "SPS pic_height_in_map_units_minus1: " + sps_object.pic_height_in_map_units_minus1);
                    HSSLog.error(TAG, "SPS frame cropping: " + sps_object.frame_cropping_flag);
                    
                    if (mWidth == 0)
                    {
                    	// Frame size from macroblock counts minus crop offsets, which count two
                    	// samples each. Example: width minus1 119 and no crop give 1920; height
                    	// minus1 67, frame_mbs_only 1 and bottom crop 4 give 68*16-8 = 1080.
                    	mWidth = (sps_object.pic_width_in_mbs_minus1 + 1)*16 - (sps_object.frame_crop_left_offset*2) - (sps_object.frame_crop_right_offset*2);
                    	mHeight = (2-sps_object.frame_mbs_only_flag)*(sps_object.pic_height_in_map_units_minus1 + 1)*16 - (sps_object.frame_crop_top_offset*2) - (sps_object.frame_crop_bottom_offset*2);
                        HSSLog.error(TAG, "SPS, found width and height: " + mWidth + "x" + mHeight);
                    }
                    
                    if (sps_object.profile_idc < 100 && mForceHighProfile)
                    {
                    	sps_object.profile_idc = 100;
                    }

                    mNumRefFrames = sps_object.num_ref_frames;

                    if (sps_object.vuiParams != null)
                    {
                    	HSSLog.debug(TAG, "we have VUI params in SPS");
                        HSSLog.debug(TAG, "VUI: colour_description_present_flag: " + sps_object.vuiParams.colour_description_present_flag);
                        HSSLog.debug(TAG, "VUI: color primaries: " + sps_object.vuiParams.colour_primaries);
                        if (sps_object.vuiParams.timing_info_present_flag)
                        {
                        	HSSLog.debug(TAG, "VUI: num_units_in_tick: " + sps_object.vuiParams.num_units_in_tick);
                        	HSSLog.debug(TAG, "VUI: time_scale: " + sps_object.vuiParams.time_scale);
                        	HSSLog.debug(TAG, "VUI: fixed_frame_rate_flag: " + sps_object.vuiParams.fixed_frame_rate_flag);
                        }
                        if (sps_object.vuiParams.aspect_ratio_info_present_flag)
                        {
                        	HSSLog.debug(TAG, "VUI: aspect_ratio " + sps_object.vuiParams.aspect_ratio);
                        	HSSLog.debug(TAG, "VUI: sar " + sps_object.vuiParams.sar_width + ":" + sps_object.vuiParams.sar_height);
                        }

                        SPS.VUIParameters vuiParams = sps_object.vuiParams;

                        if (vuiParams.bitstreamRestriction != null)
                        {
                            HSSLog.debug(TAG, "VUI restrict: num_reorder_frame " + sps_object.vuiParams.bitstreamRestriction.num_reorder_frames);
                            HSSLog.debug(TAG, "VIU restrict: motion_vectors_over_pic_boundaries_flag " + sps_object.vuiParams.bitstreamRestriction.motion_vectors_over_pic_boundaries_flag);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                index++;
            }
            
            // After the SPS entries, one byte counts the PPS entries. Each is length-prefixed the
            // same way, and only the last is kept in mPPS.
            num = stream_props.get();

            int index2 = 0;
            while (index2<num) 
            {
                int size = stream_props.getShort();

                ByteBuffer pps = ByteBuffer.allocateDirect(size + 4);
                pps.order(ByteOrder.BIG_ENDIAN);
                pps.putInt(1);
                stream_props.get(pps.array(), pps.arrayOffset() + 4, size);
                mPPS = pps;
            	index2++;
            }
            
            if (mSPS!=null && mPPS!=null)
            {
                // clear() sets position 0 and limit to capacity, so MediaFormat sees the whole
                // start-code-prefixed set.
                mSPS.clear();
                mPPS.clear();
            }
            if (mSPS != null){
	            mf.setByteBuffer("csd-0", mSPS);
            }
            if (mPPS != null){
	            mf.setByteBuffer("csd-1", mPPS);                
            }
            
            // we supposedly sent
            mSentPPS = true;              
        }
        else 
        {
            // look for SPS/PPS in extradata
            stream_props.clear();
            // Annex B check: the first four bytes reading as int 1 mean a 00 00 00 01 start code,
            // and type 7 in the next byte means an SPS.
            stream_props.order(ByteOrder.BIG_ENDIAN);
            int i1 = stream_props.getInt();
            int i2 = stream_props.get();

            HSSLog.debug(TAG, "H264 init data, first val " + i1);

            if ((i1 == 1) && ((i2 & 0x1f) == 7)){ // look for SPS in Annex.B format
                
            	HSSLog.debug(TAG, "H264: found SPS in init data");
                int sps_start2 = stream_props.position()-1;
                int sps_end2 = -1;
                
                // Slides a 4-byte window one byte at a time: each getInt advances 4 and stepping
                // back 3 nets one. sps_end2 is the first byte after the PPS start code; for a
                // 20-byte SPS at 4..23, that is 28.
                while (stream_props.remaining()>=4)
                {                                        
                    if (stream_props.getInt() == 1)
                    {                   
                        sps_end2 = stream_props.position();
                        HSSLog.debug(TAG, "H264: found PPS");
                        break;
                    }
                    stream_props.position(stream_props.position()-3);
                }

                HSSLog.debug(TAG, "H264 init data is SPS/PPS in annex.B format, use it"); 

                stream_props.clear();                                                                    

                // set the sps/pps properties
                if (sps_start2>0 && sps_end2>0)
                {
                    // limit is the full init data size, since clear() reset position to 0.
                    // Example: start 4, end 28, total 36 gives an SPS body of 28-4-4 = 20 bytes
                    // and a PPS of 36-28 = 8 bytes, each behind a new start code.
                    int limit = stream_props.remaining();

                    mSPS = ByteBuffer.allocateDirect(sps_end2 - sps_start2);
                    mSPS.order(ByteOrder.BIG_ENDIAN);
                    mSPS.putInt(1);
                    stream_props.position(sps_start2);
                    stream_props.get(mSPS.array(), mSPS.arrayOffset() + 4, sps_end2 - sps_start2 - 4);

                    mPPS = ByteBuffer.allocateDirect(limit - sps_end2 + 4);
                    mPPS.order(ByteOrder.BIG_ENDIAN);
                    mPPS.putInt(1);
                    stream_props.position(sps_end2);
                    stream_props.get(mPPS.array(), mPPS.arrayOffset() + 4, limit - sps_end2);

                    mSPS.clear();
                    mPPS.clear();

                    // set the properties in the format
                    mf.setByteBuffer("csd-0", mSPS);
                    mf.setByteBuffer("csd-1", mPPS);

                    // so we don't send PPS again
                    mSentPPS = true;

                    try
                    {
                        SPS sps = new SPS();
                        sps.load(mSPS.array(), mSPS.arrayOffset() + 4, sps_end2 - sps_start2 - 4);

                        if (mWidth == 0 )
                        {
                        	mWidth = (sps.pic_width_in_mbs_minus1 + 1)*16 - (sps.frame_crop_left_offset*2) - (sps.frame_crop_right_offset*2);
                    	    mHeight = (2-sps.frame_mbs_only_flag)*(sps.pic_height_in_map_units_minus1 + 1)*16 - (sps.frame_crop_top_offset*2) - (sps.frame_crop_bottom_offset*2);
                    	    HSSLog.error(TAG, "SPS, found width and height: " + mWidth + "x" + mHeight);
                        }
                    }
                    catch (Exception e){                    		
                    }                    	
                }
			}            	
			else {					
        		HSSLog.warn(TAG, "H264 init data format unknown");
			}
        }    	
    }

    /**
     * Parses an hvcC record (first byte 1). Byte 21 gives the NAL length size and byte 22 the
     * number of NAL arrays; each array is a type byte, a 16-bit NAL count and length-prefixed
     * NALs. All NALs are joined behind 4-byte start codes into one buffer used as csd-0 and mSPS;
     * other init data changes nothing.
     */
    private void extractHEVCInfo(MediaFormat mf, ByteBuffer stream_props)
    {
        if (stream_props.get(0) == 1) {
        	
            // byte 0: version
            // byte 21: low 2 bits = number of nal unit bytes - 1
            // byte 22: array size
        	            	
            if (stream_props.capacity() < 23) {
                throw new InvalidParameterException("Extradata too small");
            }
            mIsHvcc = true;

            mNalUnitLengthSize = 1 + (stream_props.get(21) & 3);

            byte num_sps = stream_props.get(22);

            // The extra room covers the start codes, which are two bytes longer than the 16-bit
            // lengths they replace.
            ByteBuffer sps = ByteBuffer.allocateDirect(stream_props.capacity() + 128);
            sps.order(ByteOrder.BIG_ENDIAN);
            sps.mark();
            
            stream_props.position(23);
            
            byte index = 0;
            while (index < num_sps)
            {            	 
            	// Skips the array's header byte, which holds the NAL type of the array.
            	stream_props.get();
            	
            	short c = stream_props.getShort();
            	short index2 = 0;
            	while (index2 < c)
            	{                	
            		short size = stream_props.getShort();
            		
            		sps.putInt(1);
            		
            		// Copies straight into the backing array at the write position, then advances
            		// position by hand, because a bulk get on the source does not move sps.
            		stream_props.get(sps.array(), sps.arrayOffset() + sps.position(), size);
            		sps.position(sps.position()+size);                    	                		
            		index2++;
            	}                	
            	index++;
            }
            
            sps.limit();
            mSPS = sps;        
            mSPS.clear();

            mf.setByteBuffer("csd-0", mSPS);

            // we supposedly sent
            mSentPPS = true;                            
        }    	
    }

    private String findCodecName()
    {
        String codecName = null;
        if (Build.VERSION.SDK_INT >= 21) {
            // Encrypted video searches ALL_CODECS, which includes secure-only decoders. When
            // secure decoding is wanted and nothing matched, the index-based search is tried as
            // well. Both searches set mAdaptive and mCapabilities as side effects.
            codecName = findCodecNameV21(mEncrypted && mIsVideo);

            if ((mAlwaysUseSecure || mEncrypted) && (codecName==null))
            {
            	codecName = findCodecNameV16(mEncrypted && mIsVideo);
            }
        }
        else
        {
        	codecName = findCodecNameV16(mEncrypted && mIsVideo);
        }

        return codecName;
    }

    /**
     * Takes the first non-encoder, non-blacklisted decoder for mType. Audio skips a fixed list of
     * decoder names. Video needs adaptive playback unless whitelisted, encrypted or
     * mUseNonAdaptive; a rejected video decoder with unknown stream size writes the max size into
     * mFormat.
     */
    private String findCodecNameV16(boolean encrypted) {
        String codecName = null;
        boolean canUseSecure = false;

        search:
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++)
        {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

            String[] types = info.getSupportedTypes();

            if (info.isEncoder()) continue;

            if (mBlacklisted.contains(info.getName()))
            {
            	continue;
            }
            
            for (int t = 0; t < types.length; t++)
            {
            	if (types[t].equals(mType))
            	{
                	if (mIsVideo)
                	{
                        try
                        {
                        	if (mBlacklisted.contains(info.getName()))
                        	{
                        		continue;
                        	}
                        	
                        	mCapabilities = info.getCapabilitiesForType(mType);

                			if (Build.VERSION.SDK_INT>=19 && mCapabilities != null)
                			{
                				// The feature query needs API 19, and forced non-adaptive masks
                				// the result.
                				mAdaptive = mCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback) && !mForceNonAdaptive;
                			}                        	

                        	try{
                        		// Failures here are ignored, so the decoder can still be chosen
                        		// with an unknown frame size or secure support.
                        		mMaxFrameSize = maxH264DecodableFrameSize(mCapabilities);
                        		
                        		if (Build.VERSION.SDK_INT>=21)
                        		{
                    				canUseSecure = info.getCapabilitiesForType(mType).isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
                        		}                        		
                        	}
                        	catch(Exception e){
                        	}

                        	if (mAdaptive || mWhitelisted || mEncrypted || mUseNonAdaptive)
                        	{
                        		codecName = info.getName();
                        		break search;
                        	}

                    		if (mWidth == 0)
                        	{
                        		mFormat.setInteger(MediaFormat.KEY_WIDTH, mMaxWidth);
                            	mFormat.setInteger(MediaFormat.KEY_HEIGHT, mMaxHeight);
                        	}
                        }
                        catch(Exception e){
                            e.printStackTrace();
                            if (mWhitelisted || mEncrypted || mUseNonAdaptive)
                            {
                            	codecName = info.getName();
                            	break search;
                            }
                        }
                	}
                	else if (!info.isEncoder())
                	{
                		String name = info.getName();
                        if ((Build.VERSION.SDK_INT<21 && "CIPAACDecoder".equals(name)) || "CIPMP3Decoder".equals(name) || "CIPVorbisDecoder".equals(name) || "AACDecoder".equals(name) || "MP3Decoder".equals(name))
                        {
                        	continue;
                        }
                		
                        codecName = name;
                        break search;
                	}                        
            	}
             }
        }
        
        // .secure is appended when secure decoding is required or forced and no secure feature was
        // detected. Below API 21 canUseSecure stays false, so there the suffix depends on the
        // flags alone.
        if (codecName != null)
        {                                	
        	if (!canUseSecure)
        	{
        		if (mRequireSecure || mAlwaysUseSecure)
        		{
        			codecName+=".secure";
        		}
        	}
        }
        
        return codecName;        
    }

    /**
     * Returns the first video decoder that passes the adaptive and secure rules, or the first
     * acceptable audio decoder. When a video decoder's capability query throws, its name is kept
     * as a fallback for whitelisted, encrypted or non-adaptive searches.
     */
    private String findCodecNameV21(boolean encrypted)
    {
        String codecName = null;                    

        MediaCodecList codecList = new MediaCodecList(encrypted ? MediaCodecList.ALL_CODECS : MediaCodecList.REGULAR_CODECS);        
        MediaCodecInfo[] codecs = codecList.getCodecInfos();

        for (int i = 0; i < codecs.length; i++)
        {
            MediaCodecInfo info = codecs[i % codecs.length];
            
            String[] types = info.getSupportedTypes();

            if (info.isEncoder())
                continue;

            for (int t = 0; t < types.length; t++)
            {
                if (types[t].equals(mType))
            	{                	
                    if (mIsVideo)
                    {
                        try
                        {
                        	if (mBlacklisted.contains(info.getName()))
                        	{
                        		continue;
                        	}
                        	
                        	mCapabilities = info.getCapabilitiesForType(mType);
                        	mAdaptive = mCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback) && !mForceNonAdaptive;
                        	boolean supports_secure = mCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
                        	
                			MediaCodecInfo.VideoCapabilities videoCaps = mCapabilities.getVideoCapabilities();
                			// If the max resolution is unsupported, height is clamped to the
                			// device's largest height and width scaled to keep the aspect ratio;
                			// then width is clamped for that height the same way. Example:
                			// 3840x2160 on a device limited to 1080 lines becomes 1920x1080.
                			if ( (mMaxWidth != 0) && !videoCaps.isSizeSupported(mMaxWidth, mMaxHeight))
                			{
                				// scale down to a resolution this device supports
                				int max_height = videoCaps.getSupportedHeights().getUpper();
                				if (mMaxHeight > max_height)
                				{
                					HSSLog.warn(TAG, "max height for video is " + mMaxHeight + ", but device only supports " + max_height + ", current is " + mWidth + "x" + mHeight);
                    				int new_height = max_height;
                    				// Masking with 0xfffffffe clears the low bit, rounding down to
                    				// an even width: 1919.9 truncates to 1919 and becomes 1918.
                    				mMaxWidth = ((int)((float)new_height*((float)mMaxWidth/(float)mMaxHeight))) & 0xfffffffe;
                    				mMaxHeight = new_height;                    				
                    				if (mWidth==0 || mHeight>new_height)
                    				{
                    					mFormat.setInteger(MediaFormat.KEY_WIDTH, mMaxWidth);
                    					mFormat.setInteger(MediaFormat.KEY_HEIGHT, mMaxHeight);
                    				}
                				}

                				// also check width
                    			int max_width_for_height = videoCaps.getSupportedWidthsFor(mMaxHeight).getUpper();
                				if (max_width_for_height < mMaxWidth)
                				{
                					HSSLog.warn(TAG, "max width for video is " + mMaxWidth + ", but device only supports " + max_width_for_height + ", current is " + mWidth + "x" + mHeight);
                    				int new_width = max_width_for_height;
                    				mMaxHeight = ((int)((float)new_width*((float)mMaxHeight/(float)mMaxWidth))) & 0xfffffffe;
                    				mMaxWidth = new_width;
                    				if (mWidth==0 || mWidth>max_width_for_height)
                    				{
                    					mFormat.setInteger(MediaFormat.KEY_WIDTH, mMaxWidth);
                    					mFormat.setInteger(MediaFormat.KEY_HEIGHT, mMaxHeight);
                    				}                    				
                				}
                			}

                	    	// Non-adaptive video decoders are skipped unless one of these flags
                	    	// allows them.
                	    	if (!mAdaptive && !mWhitelisted && !mEncrypted && !mUseNonAdaptive && !mAlwaysUseSecure)
                	    	{
                	    		continue;
                	    	}

                	    	// a non secure codec is fine unless a secure one is required
                	    	if (!mAlwaysUseSecure && (!encrypted || !mRequireSecure))
                	    	{
                	    		// Without forced secure mode, the decoder is taken unless the
                	    		// search is for encrypted video that requires a secure component;
                	    		// in that case it must report secure playback.
                	    		return info.getName();
                	    	}

                	    	if (supports_secure)
                	    	{
                	    		return info.getName();
                	    	}
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        	if (mWhitelisted || mEncrypted || mUseNonAdaptive)
                        	{                        		
                        		codecName = info.getName();
                        	}
                        	continue;
                    	}
                	}
                	else if (!info.isEncoder())
                	{
                		String name = info.getName();
                        if ((Build.VERSION.SDK_INT<21 && "CIPAACDecoder".equals(name)) || "CIPMP3Decoder".equals(name) || "CIPVorbisDecoder".equals(name) || "AACDecoder".equals(name) || "MP3Decoder".equals(name))
                        {
                        	continue;
                        }
                        
                		if (mBlacklisted.contains(info.getName()))
                    	{
                    		continue;
                    	}
                        
                		try{
                			mCapabilities = info.getCapabilitiesForType(mType);                			
                			// Audio keeps the first acceptable decoder but the loop keeps going,
                			// refreshing mCapabilities for later matches.
                			if (codecName == null)	codecName = info.getName();
                		}
                		catch(Exception e){
                            e.printStackTrace();
                			if (codecName == null)	codecName = info.getName();
                		}
                	}
                }
            }
        }
        
        return codecName;        
    }

    /**
     * Parks a started video codec that has an output format, so the next instance of the same MIME
     * type can adopt it. Its DTS offset, pending count, last DTS and held output indexes go with
     * it. Every other codec is released, and any codec already parked for the type is released
     * first.
     */
    @TargetApi(19)
    public void close()
    {
    	HSSLog.debug(TAG, "close called");
    	
        // Holding the lock keeps clearCodecs from releasing parked codecs while this codec is
        // being parked.
        synchronized(sCodecsLock) {
	    	try {
	    		if (!mIsVideo)
	            {
	                sAudioCreated = 0;
	            }
	
	            try{
		    		if (!mIsVideo)
		    		{
			    		HSSLog.debug(TAG, "close audio codec");
            			try{
            				mCodec.flush();
            			}catch(Exception e){
            			}
	    				mCodec.release();
		    			mCodec = null;
		    			
		    		}
		    		else if (!mCodecStarted || !mStarted)
		    		{
		    			HSSLog.debug(TAG, "close video codec, not started yet");
            			try{
            				mCodec.flush();
            			}catch(Exception e){
            			}		    			
		    			mCodec.release();
		    			mCodec = null;
		    		}
		    		else if (mOutputFormat == null)
		    		{
	        			try{
	           				mCodec.flush();
	        			}catch(Exception e){
	        			}
		    			mCodec.release();
		    			mCodec = null;
		    			HSSLog.debug(TAG, "close: release video codec without output format");
		    		}
	            }
	            catch(Exception e){
	            	e.printStackTrace();
                    HSSLog.error(TAG, "exception when calling close for type " + mType);
	                mCodec = null;
	            }
	
	            // end old codec
	            MediaCodec oldCodec = sMediaCodecPerType.remove( this.mType );
	            sDtsOffsetPerType.remove( this.mType );
	            sEnqueuedPerType.remove( this.mType );
	            sOuputsPerType.remove( this.mType );
	            sLastDtsPerType.remove( this.mType );
	            
	            if (oldCodec != null)
	            {
	            	HSSLog.debug(TAG, "close: release old codec for type " + this.mType);
	            	oldCodec.release();
	            }
	
	            if (mCodec != null)
	            {
	            	HSSLog.debug(TAG, "close: keep codec for type " + this.mType);
	                sMediaCodecPerType.put( this.mType, mCodec );
	                sDtsOffsetPerType.put( this.mType, this.mDtsOffset );
	                sEnqueuedPerType.put( this.mType, this.mEnqueued );
	                sLastDtsPerType.put( this.mType, this.mLastDts );
	                sOuputsPerType.put( this.mType, this.mOutputed );
	
		    		if (mSurface != null)
		    		{
		        		// keep weak reference to surface
		        		HSSLog.debug(TAG, "close: keep weak reference to surface");
		    			// A weak reference does not keep the surface alive; if it is collected,
		    			// the next constructor with a surface discards the parked codecs.
		    			sCurrentSurface = new WeakReference<Surface>(mSurface);
		    		}
	            }
	    	}
	    	catch (Exception e) {
	        	HSSLog.error(TAG, "close: exception occurred: " + e.getMessage());
	        	e.printStackTrace();
	    	}
        }
    }

    /**
     * Called once per packet. A null data drains the codec: EOS is queued once, then up to 100
     * one-millisecond dequeues wait for an output. Otherwise the recreation steps run first,
     * timestamps are patched, the packet is queued and outputs polled. At most one pending output
     * is copied into returnvalues (12 slots). Returns 0 when queued, DECODE_TRY_AGAIN when the
     * packet must be offered again, or an error code.
     */
    public int decodeFrame(
		ByteBuffer data, 
		MediaCodec.CryptoInfo info, 
		long dts,
		long pts, 
		long duration, 
		int flags, 
		int generation, 
		Object[] returnvalues
	){
        int main_result = DECODE_DROP_FRAME;
        int result = 0;
        if( data == null ){
            if (!mEndOfStreamSignaled)
            {
            	try{
		            if (enqueueInputBuffer(data, info, dts, pts, duration, flags, 0, mDrop))
		            {
		            	mEndOfStreamSignaled = true;
		            }
            	} 
            	catch(MediaCodec.CryptoException e2)
            	{
            		mDecryptError = e2.getErrorCode();
            		return DECODE_DRM_ERROR;
            	}
            	catch(Exception e){
            		return DECODE_TRY_AGAIN;
            	}
            }
            
            // wait for data to be decoded correctly
            int main_loop_counter = 0;       
            // The drain stops at the first output, at no pending inputs, or after 100 polls of up
            // to 1 ms each.
            while (mOutputs.size()==0 && mEnqueued>0 && (main_loop_counter<100))
            {
                dequeueBuffer(1000);
                main_loop_counter++;
            }       
        }
        else
        {
	        // clear() sets position 0 and limit to capacity, so the whole buffer is taken as
	        // packet data; the caller must size its capacity to the packet exactly.
	        data.clear();
	        
	        // getting output is not instantaneous
	        boolean dequeue = (!mEndOfStreamReceived || mOutputed.size()>0) && (System.currentTimeMillis() - mLastOutput < 200);
	        
	        // Outputs are still expected when EOS has not come back (or outputs are still held)
	        // and the last one arrived under 200 ms ago. During recreation they are pulled using
	        // the packet duration as the microsecond timeout.
	        if (mRecreateCodec && dequeue && !mEndOfStreamReceived)
	        {
	        	dequeueBuffer((int)duration);        	
	        }
	        
	        // Repeats the EOS request until an input buffer is free.
	        if (mRecreateCodec && !mEndOfStreamSignaled)
	        {
	            try{
	            	if (enqueueInputBuffer(null, null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, 0, mDrop))
	            	{
	            		mEndOfStreamSignaled = true;
	            	}
	        	} catch(Exception e){
	        	}
	        }
	
	        // Drained outputs are still delivered, one per call, with DECODE_TRY_AGAIN so the
	        // caller resends the packet to the new codec later.
	        if (mRecreateCodec && mOutputs.size()>=1)
	        {
	        	Object[] ret = null;            		
	        	
	        	ret = mOutputs.remove(0);
	        	// output data
	        	int i=0;
	        	while (i<ret.length)
	        	{
	            	returnvalues[i] = ret[i];
	            	i++;              
	            }
	            mOutputed.put((Integer) returnvalues[8], true);
	
	    		mLastOutput = System.currentTimeMillis();
	            return DECODE_TRY_AGAIN;
	        }
	                                               
	        // outstanding frames, wait a bit in the loop
	        if (mRecreateCodec && dequeue)
	        {
	        	// Outputs may still come, so the call waits 5 ms and asks for a retry instead of
	        	// tearing the codec down.
	        	try {
	    			Thread.sleep(5);
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    		}     	
	        	return DECODE_TRY_AGAIN;
	        }
	        
	        // No more outputs are coming, so the old codec is replaced now. The current packet is
	        // retried on the next call and goes to the new codec.
	        if (mRecreateCodec)
	        {
	        	mRecreateCodec = false;
	        	recreateCodec();
	        	return DECODE_TRY_AGAIN;
	        }
	
	        // Only logged; the packet is still queued.
	        if (mLastDts > 0 && dts != AV_NO_PTS && dts < mLastDts)
	        {
	            Log.e(TAG, "invalid dts order for " + mType + ": " + dts + " < " + mLastDts + ", pts=" + pts);
	        }
	
	        // Missing timestamps: pts falls back to dts, and when both are missing both take the
	        // last DTS.
	        if (pts == AV_NO_PTS)
	        {
	            if (dts == AV_NO_PTS)
	            {
	            	pts = dts = mLastDts;
	            }
	            else
	            {
	            	pts = dts;
	            }
	        }
	        
	        long time2 = dts;
	        mDrop[0] = 0;
	                                    
	        try{
		        // false means the packet was not consumed. With nothing pending the call sleeps 5
		        // ms and asks for a retry; otherwise it still polls output below and returns
		        // DECODE_TRY_AGAIN.
		        if (!enqueueInputBuffer(data, info, time2, pts, duration, flags, 0, mDrop))
		        {
		            if (mEnqueued<=0)
		            {
		            	// nothing pending in the codec, wait a bit
		            	try {
		            		Thread.sleep(5);
		            	} catch (Exception e) {
		            	}
		            	return DECODE_TRY_AGAIN;
		            }
		            
		            result = DECODE_TRY_AGAIN;
		        }
	        } 
        	catch(MediaCodec.CryptoException e)
        	{
        		Log.e(TAG, "CryptoException: " + e.getMessage());
        		mDecryptError = e.getErrorCode();
        		return DECODE_DRM_ERROR;
        	}
	        catch(Exception e){
	        	Log.e(TAG, "exception in enqueueInputBuffer: should not happend, please check, type " + mType);
	        	e.printStackTrace();
	        	return DECODE_DROP_FRAME;
	        }
	        
	        // Audio outputs are pulled right after each queued packet, waiting up to twice the
	        // duration. A codec holding more than 10 inputs that has never reported a format is
	        // recreated, and the 26th consecutive attempt gives up with DECODE_OPEN_CODEC_ERROR.
	        if ((result==0) && !mIsVideo)
	        {
	        	// get results immediately for audio
        		dequeueBuffer((int)duration*2);

    			if (!mOutputFormatChanged && mEnqueued>10)
    			{
    				// audio codec does not output anything, recreate it
					if ((++mRecreateCodecRetries)>25)
					{
	                    Log.e(TAG, "recreate audio codec, workaround failed (too many retries)");
						return DECODE_OPEN_CODEC_ERROR;
					}
                    recreateCodec();
                    return DECODE_TRY_AGAIN;
    			}
        	}
        	else if (mIsVideo && (result==DECODE_TRY_AGAIN))
	        {
	        	// Video output is polled here only when the packet must be retried.
	        	dequeueBuffer((int)duration*2);	            
	        }
	
	        // mLastDts is updated even when the packet must be retried.
	        mLastDts = dts;
        }
        
        main_result = result;               
        
        // a dropped frame is reported to the caller
        if( (result == 0) && (mDrop[0] > 0) ){
            // A packet accepted only as an empty replacement is reported as dropped.
            main_result = DECODE_DROP_FRAME;
        }            

        // we should have some output as well
        if (mOutputs.size()>=1)
        {
        	Object[] ret = null;            		
        	
        	ret = mOutputs.remove(0);
        	// output data
        	int i=0;
        	while (i<ret.length)
        	{
            	returnvalues[i] = ret[i];
            	i++;              
            }
            // The index stays in mOutputed until releaseBuffer, and flush releases any index still
            // left there.
            mOutputed.put((Integer) returnvalues[8], true);
        }                                        

        return main_result;
    }

    /**
     * Resets stream state so the next packets count as a new start: parameter sets are injected
     * again, the DTS offset is relearned, and AVC waits for an IDR. Every held or queued output
     * buffer is released unrendered before MediaCodec.flush, which invalidates buffer indexes the
     * client still owns. Does nothing on an unstarted codec.
     */
    public void flush()
    {
    	if (!mCodecStarted)
    	{
    		return;
    	}
    	try{
            mEndOfStreamSignaled = false;
            mEndOfStreamReceived = false;
            mStarted = false;

            // restart at dts initial
            mLastDts = 0;

            mMaxInputSize = -1;
            mEnqueued = 0;
            mDtsOffset = -1;
            mLastPts = -1;
            mSentPPS = false;
            
            // free the output buffers still held
       	  	ArrayList<Integer> toremove = new ArrayList<Integer>(mOutputed.keySet());
          	  // Iterates over a copy because releaseBuffer removes each index from mOutputed,
          	  // which would break iteration over the live key set.
          	  for(Integer outp : toremove)
          	  {
          		 try{
          			 releaseBuffer(outp, false, 0);
          		 }
          		 catch(Exception e){
          		 }
          	  }
          	  
          	  // Outputs dequeued but never delivered are also returned to the codec.
          	  while (mOutputs.size()>0)
          	  {
    		  	  Object[] ret = mOutputs.remove(0);
    		  	  
    		  	  if (ret[8] != null)
    		  	  {         	  
	          		 try{
	          			releaseBuffer((Integer)ret[8], false, 0);
	          		 }
	          		 catch(Exception e)
	          		 {
	          		 }
    		  	  }
          	  }

          	  mOutputed.clear();
          	  mOutputs.clear();
        	
        	  mCodec.flush();
    	} catch(Exception e){
    		Log.e(TAG, "exception when flushing codec " + mType);
    		e.printStackTrace();
    	}
    }

    private int recreateCodec()
    {
        // Each teardown step is tried separately, so a codec in a broken state still gets
        // released. flush runs first so held output buffers are returned.
        try{ flush(); } catch(Exception e){ Log.e(TAG, "recreate: flush failed"); }
        try{ mCodec.stop(); } catch(Exception e){ Log.e(TAG, "recreate: could not stop codec"); }
        try{ mCodec.release(); } catch(Exception e){ Log.e(TAG, "recreate: could not release codec"); }

        mOutputed.clear();               
        
        // Clearing mCodecStarted makes createCodec start the new codec; returns 0 on success and
        // -1 if createCodec threw.
        mCodec = null;
        mCodecStarted = false;              
        mDtsOffset = -1;
        mLastPts = -1;
        mSentPPS = false;
        mGotOneFrame = false;
                                
        try{
            createCodec();
            return 0;
        } catch(Exception e){
            Log.e(TAG, "could not recreate codec");
            e.printStackTrace();
            return -1;
        }    	
    }

    public int getDecryptError()
    {
    	return mDecryptError;
    }

    /**
     * Returns an output buffer to the codec, rendering it to the surface when render is true.
     * Errors are logged and ignored, the index is dropped from mOutputed either way, and any
     * thread waiting on this object is woken.
     */
    public void releaseBuffer(int index, boolean render, long timestamp)
    {
    	try{
	    	if(mCodec != null) {    		    	
	    		mCodec.releaseOutputBuffer(index, render);
	        }
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	try{
        	if(mOutputed != null) mOutputed.remove(index);
    	} catch(Exception e){}
    	try{
        	synchronized (this) {
        		notify();
        	}
    	} catch(Exception e){}
    }

    private static native void lock_mutex();
    
    private static native void unlock_mutex();
    
    // tells the native player that the adaptive codec did not change its output format in time
    private static native void notify_format_change_timeout(
		long player_context
	);

    /**
     * Maps an H.264 level constant to the level's maximum frame size in luma samples, that is
     * macroblocks per frame times 256. Example: level 3.1 allows 3600 macroblocks, so 921,600.
     * Unknown levels give -1.
     */
    private static int avcLevelToMaxFrameSize(int level) {
        int ret = -1;
        switch (level) {
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1:
                ret = 99 * 16 * 16;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1b:
                ret = 99 * 16 * 16;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel12:
                ret = 396 * 16 * 16;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel13:
                ret = 396 * 16 * 16;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel2:
                ret = 396 * 16 * 16;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel21:
                ret = 792 * 16 * 16;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel22:
                ret = 1620 * 16 * 16;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel3:
                ret = 1620 * 16 * 16;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel31:
                ret = 3600 * 16 * 16;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel32:
                ret = 5120 * 16 * 16;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel4:
                ret = 8192 * 16 * 16;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel41:
                ret = 8192 * 16 * 16;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel42:
                ret = 8704 * 16 * 16;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel5:
                ret = 22080 * 16 * 16;
                break;
            case MediaCodecInfo.CodecProfileLevel.AVCLevel51:
                ret = 36864 * 16 * 16;
                break;
        }
        return ret;
    }

    public static int maxH264DecodableFrameSize(MediaCodecInfo.CodecCapabilities cap) {
    	int result = 0;
        int i = 0;
        // Keeps the largest quarter of any level's frame size. Example: a codec reaching level 4.1
        // gives 8192*256/4 = 524,288; an empty list or only unknown levels give 0.
        while (i < cap.profileLevels.length) {
            MediaCodecInfo.CodecProfileLevel pl = cap.profileLevels[i];
            result = Math.max(avcLevelToMaxFrameSize(pl.level) / 4, result);
            i+=1;
        }
        return result;
    }

    // per-device decoder workarounds, detected from the codec names and the device model
    private static void loadSpecifics() {
        // Uppercased names of every H.264 decoder on the device are matched against name prefixes.
        // Each match sets static workaround flags, and several decoders can each add flags. Any
        // enumeration error leaves the flags as they stand.
        try {
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                String name = info.getName().toUpperCase();
                for (String str : info.getSupportedTypes()) {
                    if (str.toLowerCase().equals(MIME_TYPE_H264)) {
                        if (name.contains("OMX.MARVEL")) {
                            mRemoveNalTypeNine = true;
                            mForceHighProfile = true;
                            if ("TVBox".equals(Build.MODEL)) {
                                mSetMaxInputSize = false;
                                mNoMaxResolution = true;
                                mSynchronizeForSecureQueueBuffer = true;
                            }
                        } else if (name.contains("OMX.SPRD")) {
                            mRemoveNalTypeNine = true;
                            mSetMaxInputSize = false;
                            mLimitRefFrameBuffering = 2;
                        } else if (name.contains("OMX.VPU")) {
                            mForceNonAdaptive = true;
                        } else if (name.contains("OMX.MTK")) {
                            mRemoveNalTypeNine = true;
                            mSetMaxInputSize = false;
                            mNoMaxResolution = false;
                            if(name.equals("OMX.MTK.VIDEO.DECODER.AVC")){
                                mSendSPSPPSSeparately = false;
                            }
                        } else if (name.contains("OMX.QCOM")) {
                            // nothing specific for these decoders
                        } else if (name.contains("OMX.INTEL")) {
                            mNoMaxResolution = false;
                            mSynchronizeForSecureQueueBuffer = true;
                            mSendSPSPPSSeparately = true;
                        } else if (name.contains("OMX.AMLOGIC")) {
                            mWhitelisted = true;
                            useMaxWidth = true;
                        } else if (name.contains("OMX.EXYNOS")) {
                            mSetMaxInputSize = false;
                            mSynchronizeForSecureQueueBuffer = true;
                        } else if (name.contains("OMX.RK")){
                            mForceNonAdaptive = true;
                            mSetMaxInputSize = false;
                            mNoMaxResolution = true;

                            mAlwaysUseSecure = false;
                            mRetryCreate = true;
                        }
                    } // mime type MIME_TYPE_H264
                } // mimetypes of codec
            } // codec info loop
        } catch (Exception e) {
        }

        // These model checks run after the name scan, so they override any flag the scan set.
        if ("YOGA Tablet 2-1050F".equals(Build.MODEL)) {
            mBlacklisted.add("OMX.Intel.hw_vd.h264");
            mBlacklisted.add("OMX.Intel.hw_vd.h264.secure");
        }                
        
        if ("ONE E1003".equals(Build.MODEL)) {
            mSetMaxInputSize = false;
            // adaptive playback doesn't work
            mForceNonAdaptive = true;
        }
        
        if(Build.MANUFACTURER.equalsIgnoreCase("SONY")){
            mSynchronizeForSecureQueueBuffer = true;
        }
    }

    /**
     * Fills mFormat from the constructor arguments and init data, and sets mIsVideo and the size
     * fields that the codec search and createCodec read. An unrecognized MIME type gets only the
     * mime key. Extraction errors are logged and swallowed, so the format may lack csd data.
     */
    private void prepareMediaFormat(
		String type, 
		int width, 
		int height,
		int samplerate,  
		int channels, 
		int codec_tag, 
		ByteBuffer initdata,   
		int maxwidth, 
		int maxheight
	)
    {
		mFormat.setString("mime", type);

        if (MIME_TYPE_HEVC.equalsIgnoreCase(type))
        {
            mIsVideo = true;

            // HEVC sizes are written twice. The second write uses the max values computed below
            // when the stream size is unknown or useMaxWidth is set.
            if (width>0 && !useMaxWidth){
                mFormat.setInteger(MediaFormat.KEY_WIDTH, width);
            }
            else{
	            mFormat.setInteger(MediaFormat.KEY_WIDTH, maxwidth);
            }
            if (height>0 && !useMaxWidth){
          	    mFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
            }
            else{
                mFormat.setInteger(MediaFormat.KEY_HEIGHT, maxheight);
            }
        
            mWidth = width;
            mHeight = height;
            mMaxWidth = maxwidth;
        	mMaxHeight = maxheight;

            // The default max is 2160 lines at the stream's aspect ratio, with an even width; a
            // 1440x1080 stream gives 2160*1.3333 = 2880. Without a height, 16:9 is assumed.
            float aspectratio = 16.0F/9.0F;
            if (mHeight != 0)
            {
            	aspectratio = (float)mWidth/(float)mHeight;
            }
                    	                        
            // set if still not set
            if (mMaxWidth == 0)
            {
            	mMaxWidth = ((int)(2160.0F*aspectratio))&0xfffffffe;
            }
        	if (mMaxHeight == 0)
        	{
        		mMaxHeight = 2160;
        	}

        	// check
        	if (mMaxWidth < mWidth)
        	{
        		// The max is raised to the stream size if the stream is larger, so the decoder is
        		// never configured below the current picture.
        		mMaxWidth = mWidth;
        	}
        	if (mMaxHeight < mHeight)
        	{
        		mMaxHeight = mHeight;
        	}

            // HEVC, init data starts with 1 -> hvcC
            try{
                if (initdata!=null)
                {
                	extractHEVCInfo(mFormat, initdata);
                }
            } catch(Exception e){
                e.printStackTrace();
                Log.e(TAG, "error extracting HEVC info!");
            }

            if (width>0 && !useMaxWidth){
                mFormat.setInteger(MediaFormat.KEY_WIDTH, width);
            }
            else{
	            mFormat.setInteger(MediaFormat.KEY_WIDTH, mMaxWidth);
           	}
            if (height>0 && !useMaxWidth){
          	    mFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
            }
            else{
            	mFormat.setInteger(MediaFormat.KEY_HEIGHT, mMaxHeight);
            }
        }
        else if (MIME_TYPE_H264.equalsIgnoreCase(type))
        {            
            mIsVideo = true;
            
            mWidth = width;
            mHeight = height;
            mMaxWidth = maxwidth;
            mMaxHeight = maxheight;
            // Extraction runs before the max defaults here, so an SPS-derived size feeds the
            // aspect ratio when the caller passed 0.
            if (initdata!=null)
            {
            	HSSLog.info(TAG,"Extracting infos for type " + type + ", we have init data");

	            try{
	            	extractH264Info(mFormat, initdata);
	            } catch(Exception e){
	                e.printStackTrace();
	                Log.e(TAG, "error extracting H264 info!");
	            }
            }
            else{
            	HSSLog.info(TAG,"Extracting infos for type " + type + ", no init data");
            }
            
            // The default max is 1088 lines at the aspect ratio; 1920x1080 gives int(1934.2) =
            // 1934, already even.
            float aspectratio = 16.0F/9.0F;
            if (mHeight != 0)
            {
            	aspectratio = (float)mWidth/(float)mHeight;
            }
                    	                        
            // set if still not set
            if (mMaxWidth == 0)
            {
            	mMaxWidth = ((int)(1088.0F*aspectratio))&0xfffffffe;
            }
        	if (mMaxHeight == 0)
        	{
        		mMaxHeight = 1088;
        	}

        	// check
        	if (mMaxWidth < mWidth)
        	{
        		mMaxWidth = mWidth;
        	}
        	if (mMaxHeight < mHeight)
        	{
        		mMaxHeight = mHeight;
        	}
        	            	
        	HSSLog.info(TAG,"Extracting infos for type " + type + " with size " + mWidth + "x" + mHeight + ", max res: " + mMaxWidth + "x" + mMaxHeight);

            if (width>0 && !useMaxWidth){
                mFormat.setInteger(MediaFormat.KEY_WIDTH, width);
            }
            else{
	            mFormat.setInteger(MediaFormat.KEY_WIDTH, mMaxWidth);
            }
            if (height>0 && !useMaxWidth){
          		mFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
            }
            else{
            	mFormat.setInteger(MediaFormat.KEY_HEIGHT, mMaxHeight);
            }
        }
        else if (MIME_TYPE_AAC.equalsIgnoreCase(type))
        {
            // The sample rate and channel count come straight from the caller; extractAACInfo only
            // adds csd-0 and the ADTS flag.
            mFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, samplerate);
            mFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);

            // default to none
            mFormat.setInteger("is-adts", 0);

            try{
				extractAACInfo(mFormat, codec_tag, initdata);
            } catch(Exception e){
                e.printStackTrace();
                Log.e(TAG, "error extracting AAC info!");
            }
        }
    }
}
