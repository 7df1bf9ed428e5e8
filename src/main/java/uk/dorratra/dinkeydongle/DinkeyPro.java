package uk.dorratra.dinkeydongle;

/**
 * DinkeyPro Class Java Interface.
 * <p>
 * This class wraps native DinkeyPro methods in an object orientated way.
 * <p>
 * The library is loaded using System.loadLibrary; if that fails, the name is
 * passed to System.load instead.
 */

public class DinkeyPro
{
	
	/**********************************************************************/

	public static final int	CODE_1			= 	1;
	public static final int	CODE_2			=	2;
	public static final int	CODE_3			=	3;
	public static final int	CODE_4			=	4;
	public static final int	CODE_5			=	5;
	public static final int	CODE_6			=	6;
	public static final int	CODE_7			=	7;
	public static final int	CODE_8			=	8;


	/**********************************************************************/


	public static final int FLAG_1         =	0x0001;
 	public static final int FLAG_2	       =	0x0002;
 	public static final int FLAG_4	       = 	0x0004;
 	public static final int FLAG_16        = 	0x0010;
   	public static final int FLAG_32	       = 	0x0020;
 	public static final int FLAG_64        = 	0x0040;
 	public static final int FLAG_128       = 	0x0080;
 	public static final int FLAG_256       = 	0x0100;
 	public static final int FLAG_512       = 	0x0200;
 	public static final int FLAG_1024      = 	0x0400;
	
	/**********************************************************************/

	public	static	final	int	OPTION_1= 		1;
	public static final	int OPTION_2=		2;	
	
	/**********************************************************************/

	public 	static	final	int	MODE_1=		1;
	public	static	final	int	MODE_2= 		2;
	public	static	final	int	MODE_3=		3;
	public	static	final	int	MODE_4=		4;
	public	static	final	int	MODE_5=		5;
	public	static	final	int	MODE_6=		6;
	public	static	final	int	MODE_7=		7;

	/**********************************************************************/
	
	public	static	final	int	NO_VALUE=		-1;
	
    public static  int     blockSize; 	// Fixed Buffer Length
    
	/*
	 * Fields not otherwise named are named after their offset in the packed block;
	 * offsets from 44 on are shifted by archOffset.
	 */
	/** Data storage variable. */
	public int		keySeedA;
	/** Data storage variable. */
	public int		keySeedB;
	/** Data storage variable. */
	public int		header16;
	/** Data storage variable. */
	public int		header20;
	/** Data storage variable. */
	public long		header24;
	/** Data storage variable. */
	public int		header28;
	/** Data storage variable. */
	public int		header32;
	/** Data storage variable. */
	public int		header36;
	/** Data storage variable. */
	public int		record300;
	
	/** Data storage variable. */
	public int		record304;
	/** Data storage variable. */
	public int		record308;
	/** Data storage variable. */
	public int		record312;
	/** Data storage variable. */
	public int		record316;
	/** Data storage variable. */
	public int		record320;
	/** Data storage variable. */
	public int		record324;
	/**Data storage variable. */
	public int		record328;
	/** Data storage variable. */
	public int		record332;
	/** Data storage variable. */
	public int		record336;
	/** Data storage variable. */
	public int		record340;
	/** Licence Type. */
	public int		licenceType;
	/** Data storage variable. */
	public int		record348;
	/** Data storage variable. */
	public int		record352;
	/** Data storage variable. */
	public long		dateLimit;
	/** Data storage variable. */
	public int		record372;
	/** Data storage variable. */
	public long		dateStart;
	/** Data storage variable. */
	public int		record380;
        /** Data storage variable. */
        public int              record384;
        /** Data storage variable. */
        public int              record388;
	/** Display Number. */
	public int		displayNumber;
        /** Data storage variable. */
	public int              displayPause;
	/** Expiry time. */
	public long		expiryTime;
	/** Data storage variable. */
	public int		record404;
	/** Data storage variable. */
	public int		record408;
	/** Data storage variable. */
	public long		lastCheckTime;
	/** Data storage variable. */
	public int		record544;
	/** Data storage variable. */
	public int		record548;
	/** Data storage variable. */
	public int		record552;
	/** Data storage variable. */
	public int		record556;
    /** Data storage variable. */
    private byte   keyBuffer[] = new byte[256];
    /** Data storage variable. */
    private byte   serialText[] = new byte[12];
    /** Data storage variable. */
    private byte   descriptionText[] = new byte[128];
	/** Data storage variable. */
	public int		netUserListA;
	/** Data storage variable. */
	public int		netUserListB;
	/** Data storage variable. */
	public int		savedNetUserListA;
	/** Data storage variable. */
	public int		savedNetUserListB;
	/** Data storage variable. */
    public String  	netUserNames[];
	/** Data storage variable. */
    public String  	netUserLogins[];
	/** Data storage variable. */
    public String  	netUserFullNames[];
	/** Data storage variable. */
    public String 	netUserDomains[];


	/** Block length written into the packed header. */
	private static final int	bufferLength;
	private static int	archOffset;
	static {
        // The static block runs before any constructor, so getLibraryName can already rely on
        // archOffset.
        if (is64Bit()) {
			archOffset = 4;
        }
        else {
			archOffset = 0;
        }
        // The block is 560 bytes on a 32-bit JVM and 564 on a 64-bit one; the last field at 556
        // plus archOffset ends exactly at blockSize.
        blockSize = 560 + archOffset;
        // bufferLength is written into bytes 4 to 7 of every packed block, so it must match the
        // size of the buffer the native side gets.
        bufferLength = blockSize;
    }

    public DinkeyPro() {
        // The library name depends on archOffset: "DPJava64" when it is 4, "DPJava" when it is 0.
        this(getLibraryName());
    }

    public DinkeyPro(String libName) {
		try
        {
			System.loadLibrary(libName);
        }
        catch (UnsatisfiedLinkError e)
        {
			// If loadRandomState loading by name fails, the same string is tried as a path; a
			// second failure propagates and the instance is never built.
			System.load(libName);
        }
        // Every field starts from random bytes in 0..126 instead of Java defaults.
        loadRandomState();
	}
        
	private native int DDProtCheckJava(byte[] packedHeader, byte[] protResult);
	public  native int DDGetNetUserList(DinkeyPro obj, String serviceName, int domain );

    private static boolean is64Bit()
    {
        // The first of these properties that is present decides, even if a later one would
        // disagree; with none present the JVM is taken as 32-bit.
        String propertyValue = System.getProperty("sun.arch.data.model");
        if (propertyValue != null)
            return "64".equals(propertyValue);

        propertyValue = System.getProperty("com.ibm.vm.bitmode");
        if (propertyValue != null)
            return "64".equals(propertyValue);

        propertyValue = System.getProperty("java.vm.version");
        if (propertyValue != null)
            return propertyValue.contains("_64");

        return false;
    }
                
	private static String getLibraryName()
    {
        if (archOffset > 0)
			return "DPJava64";
        else
			return "DPJava";

	}

        
	private static	int	readIntLE(byte[] packedBuffer, int position)
    {
        // Little-endian: the bytes 0x01, 0x02, 0x00, 0x00 read as 0x0201, which is 513.
        int unsigned0 = packedBuffer[position] & 0xFF;
        int unsigned1 = ( packedBuffer[position + 1] & 0xFF ) << 8;
        int unsigned2 = ( packedBuffer[position + 2] & 0xFF ) << 16;
        int unsigned3 = ( packedBuffer[position + 3] & 0xFF ) << 24;
        return unsigned0 | unsigned1 | unsigned2 | unsigned3;
	}
	private static	void	writeIntLE(byte[] packedBuffer, int position, int newValue)
    {
        packedBuffer[position]	  = (byte)( newValue & 0xFF );
        packedBuffer[position + 1] = (byte)( (newValue >> 8) & 0xFF );
        packedBuffer[position + 2] = (byte)( (newValue >> 16) & 0xFF );
        packedBuffer[position + 3] = (byte)( (newValue >> 24) & 0xFF );
	}

	// Stores each little-endian byte as an unsigned value 0..255.
	public static	void	writeIntArrayLE(int[] packedBuffer, int position, int newValue)
    {
        // Each slot receives an unsigned byte 0..255 rather than a signed Java byte.
        packedBuffer[position]	  = newValue & 0xFF;
        packedBuffer[position + 1] = (newValue >> 8) & 0xFF;
        packedBuffer[position + 2] = (newValue >> 16) & 0xFF;
        packedBuffer[position + 3] = (newValue >> 24) & 0xFF;
	}
        
    private static long toUnsignedLong(int i)
    {
        // Masking keeps the 32 bits unsigned, so -1 becomes 4294967295 instead of staying
        // negative.
        return ((long) i) & 0x00000000FFFFFFFFL;
    }
	
	/**
	 * Public interface to Check for DinkeyPro's presence and to return their details.
	 * 
	 * @param protResult "return" buffer required for storing the protection return status.
	 * @return the result of the native protection check.
	 */
		
	public	int checkProtection(byte[] protResult)
	{
		return runProtCheck(protResult);
	}

	/**
	 * Public interface to Check for DinkeyPro's presence and to return their details.
	 * @return the result of the native protection check.
	 */	

	public int checkProtection()
	{
		return runProtCheck(null);
    }
        
	/**
	 * Gets the net user list for the default service.
	 * @param userCount passed through to the native call.
	 * @return the result of the native call.
	 */		
	public int	getNetUserList(int userCount)
	{
        return getNetUserList(null, userCount);
	}

	/**
	 * Gets the net user list and saves the returned counters.
	 * @param serviceName The name of the service or domain for which the net user names are to be returned.
	 * @param userCount passed through to the native call.
	 * @return the result of the native call.
	 */		
	public int	getNetUserList(String serviceName, int userCount)
	{
        int result = DDGetNetUserList(this, serviceName, userCount);
        // The counters are copied only after the native call, which gets this object and may
        // change its fields.
        savedNetUserListB = netUserListB;
        savedNetUserListA = netUserListA;
        return result;
	}
	
	/**********************************************************************/

	/**
	 * Packs this instance, runs the native protection check and unpacks the result.
	 * @param protResult "return" buffer required for storing the protection return status.
	 * @return the result of the native protection check.
	 */
	public int	runProtCheck(byte[] protResult)
	{
        int	result;

        // A fresh block is built on every call; packHeader fills all of it.
        byte[] bf = new byte[blockSize];

        packHeader(bf);

        result = DDProtCheckJava(bf, protResult);

        // Whatever the native call wrote into the block is copied back into the fields, even when
        // result reports a failure.
        unpackHeader(bf);

        return(result);
	}
	
	/*
 	 * LoadRandomState.
     * Load random values into the fields of this instance.
     */

 	public void loadRandomState()
    {
        int i;

        byte[] buffer = new byte[blockSize];

        for( i = 0 ; i < buffer.length ; i++ )
        {
            buffer[i] = (byte) (Math.random()*127.0);
        }
        unpackHeader(buffer);
	}

	/**********************************************************************/
	
	/*
     * Change the Key String in this instance.
	 * @param newKeyString The new key string to replace the current.
     */
 	public void setKeyString(String newKeyString)
    {
        int i;

        // The key buffer is 256 bytes; the last one is kept for the 0 terminator.
        int length = Math.min(newKeyString.length(), keyBuffer.length-1);
        for( i = 0 ; i < length ; i++ )
        {
            keyBuffer[i] = (byte) newKeyString.charAt(i);
        }
        // The terminator goes right after the last copied character; bytes beyond it keep their
        // earlier contents. Each char keeps only its low 8 bits.
        keyBuffer[i] = (byte) 0;
	}

	/*
     * getSerial
     * Return the Serial attribute of this Dongle instance.
	 * @return The serial text of this instance.
     */
	public String  getSerial()
    {
        int i;

        StringBuilder  serial = new StringBuilder(serialText.length);

        // Reading stops at the first zero byte.
        for( i = 0; serialText[i] != 0; i++)
        {
            serial.append((char) serialText[i]);
        }
        return( serial.toString() );
    }
    
	/*
 	 * getDescription.
 	 * @return The description text, or an empty string unless the licence type is 2.
     */
    public String   getDescription()
    {
        int i;

        // For any licence type other than 2 the description bytes are ignored.
        if( licenceType != 2 )
            return( "" );

        StringBuilder  value = new StringBuilder(descriptionText.length);

        for( i = 0; descriptionText[i] != 0; i++)
        {
            value.append((char) descriptionText[i]);
        }
        return( value.toString() );
    }

 	/*
  	 * ScrambleBlock.
     * Packs this instance, RC4-scrambles the block from byte 16 on and unpacks it again.
	 * @param base Added to each step of the RC4 key schedule.
	 * @param span Added when picking each keystream byte.
	 * @param step Added when advancing the second RC4 index.
     */
	public void scrambleBlock(int base, int span, int step)
    {
        int i, k, r;
        int keyState[] = new int[256];
        int codeInt[] = new int[256];

        byte   bf[] = new byte[bufferLength];
        packHeader(bf);

        // The key state is the 8 bytes of keySeedA and keySeedB, low byte first, repeated 32 times
        // across 256 entries.
        for (i = 0; i < 256; i+= 8)
        {
            keyState[i] = keySeedA & 0xFF;
            keyState[i + 1] = (keySeedA >> 8) & 0xFF;
            keyState[i + 2] = (keySeedA >> 16) & 0xFF;
            keyState[i + 3] = (keySeedA >> 24) & 0xFF;
            keyState[i + 4] = keySeedB & 0xFF;
            keyState[i + 5] = (keySeedB >> 8) & 0xFF;
            keyState[i + 6] = (keySeedB >> 16) & 0xFF;
            keyState[i + 7] = (keySeedB >> 24) & 0xFF;
        }

        for (i = 0; i < 256; i++)
        {
            codeInt[i] = i;
        }

        k = 0;
        // This is the RC4 key schedule, with base added at every step, so the same seeds with a
        // different base give a different permutation.
        for (i = 0; i < 256; i++)
        {
            k = (k + codeInt[i] + keyState[i] + base) % 256;

            r = codeInt[i];
            codeInt[i] = codeInt[k];
            codeInt[k] = r;
        }

        int i1 = 0, j1 = 0;
        // Bytes 0 to 15, covering the signature, length and both seeds, are left as they are. The
        // keystream therefore depends only on unchanged seeds, base, span, step and position, so a
        // second call with the same arguments restores every unpacked field.
        for (i = 16; i < bf.length; i++)
        {
            i1 = (i1 + 1) % 256;
            j1 = (j1 + codeInt[i1] + step) % 256;

            r = codeInt[i1];
            codeInt[i1] = codeInt[j1];
            codeInt[j1] = r;

            // span shifts which permutation entry is used as the keystream byte; step, at j1
            // above, shifts how the second index advances.
            k = (codeInt[i1] + codeInt[j1] + span) % 256;
            bf[i] ^= (byte) codeInt[k];
        }

        unpackHeader(bf);
    }
    
	public void		rc4Cipher( byte[] buffer, int code )
	{
		int		base, span, step;

		// The low three bytes of code give the parameters: 0x030201 gives base 1, span 2 and step
		// 3. The top byte is ignored.
		base = code  & 0x000000FF;
		span = (code >> 8)  & 0x000000FF;
		step = (code >> 16) & 0x000000FF;

		rc4Crypt( buffer, base, span, step );
	}
	
	public void		rc4Crypt(byte[] buffer, int base, int span, int step )
    {
        int i, k, r;
        int keyState[] = new int[256];
        int codeInt[] = new int[256];

        for (i = 0; i < 256; i+= 8)
        {
            keyState[i] = keySeedA & 0xFF;
            keyState[i + 1] = (keySeedA >> 8) & 0xFF;
            keyState[i + 2] = (keySeedA >> 16) & 0xFF;
            keyState[i + 3] = (keySeedA >> 24) & 0xFF;
            keyState[i + 4] = keySeedB & 0xFF;
            keyState[i + 5] = (keySeedB >> 8) & 0xFF;
            keyState[i + 6] = (keySeedB >> 16) & 0xFF;
            keyState[i + 7] = (keySeedB >> 24) & 0xFF;
        }

        for (i = 0; i < 256; i++)
        {
            codeInt[i] = i;
        }

        k = 0;
        for (i = 0; i < 256; i++)
        {
            k = (k + codeInt[i] + keyState[i] + base) % 256;

            r = codeInt[i];
            codeInt[i] = codeInt[k];
            codeInt[k] = r;
        }

        int i1 = 0, j1 = 0;
        // Unlike scrambleBlock, the whole buffer from byte 0 is transformed. Since it is XOR with
        // a keystream, applying it twice with the same seeds and parameters gives the original
        // bytes back.
        for (i = 0; i < buffer.length; i++)
        {
            i1 = (i1 + 1) % 256;
            j1 = (j1 + codeInt[i1] + step) % 256;

            r = codeInt[i1];
            codeInt[i1] = codeInt[j1];
            codeInt[j1] = r;

            k = (codeInt[i1] + codeInt[j1] + span) % 256;
            buffer[i] ^= (byte) codeInt[k];
        }
    }

    /**********************************************************************/
	
 	/*
 	 * SetKeyBuffer
     * Set keyBuffer of this instance.
     */
 	public void setKeyBuffer(StringBuffer NewKeyBuf)
    {
        int i;

        for( i = 0 ; i < NewKeyBuf.length() ; i++ )
        {
            keyBuffer[i] = (byte) NewKeyBuf.charAt(i);
        }
        keyBuffer[i] = (byte) 0;
	}

    // get serial attribute of this instance.
    public StringBuffer getSerialBuffer()
    {
        StringBuffer result = new StringBuffer("");
        // At most 8 characters are read; setting i to 8 ends the loop at the first zero byte.
        for (int i=0;i<8;i++)
        {
            if (serialText[i] != 0) result = result.append((char)serialText[i]);
            else i=8;
        }
        return result;
    }

    public StringBuffer getDescriptionBuffer()
    {
        StringBuffer result = new StringBuffer("");
        // At most 128 characters, stopping at the first zero byte.
        for (int i=0;i<128;i++)
        {
            if (descriptionText[i] != 0) result = result.append((char)descriptionText[i]);
            else i=128;
        }
        return result;
    }

	/**********************************************************************/
    
 	/*
 	 * unpackHeader
     * Load a byte array into this instance.
     */
 	public void 	unpackHeader(byte[] buffer)
    {
        int i ;

        // Bytes 0 to 7, the signature and the length, are not read back.
        keySeedA				= readIntLE(buffer, 8);
        keySeedB				= readIntLE(buffer, 12);
        header16				= 		readIntLE(buffer, 16);
        header20				= 		readIntLE(buffer, 20);
        header24				= toUnsignedLong(readIntLE(buffer, 24));
        header28				= 		readIntLE(buffer, 28);
        header32				= 		readIntLE(buffer, 32);
        header36				= 		readIntLE(buffer, 36);
        // The 256 key bytes occupy 44 to 299 on a 32-bit JVM and 48 to 303 on a 64-bit one; every
        // later offset shifts by the same archOffset.
        for( i = 0 ; i < 256 ; i++) 	keyBuffer[i]		= buffer[i + 44 + archOffset];
        record300				 = 		readIntLE(buffer, 300 + archOffset);
        record304				 = 		readIntLE(buffer, 304 + archOffset);
        record308				 = 		readIntLE(buffer, 308 + archOffset);
        record312				 = 		readIntLE(buffer, 312 + archOffset);
        record316				 = 		readIntLE(buffer, 316 + archOffset);
        record320				 = 		readIntLE(buffer, 320 + archOffset);
        record324				 = 		readIntLE(buffer, 324 + archOffset);
        record328				 = 		readIntLE(buffer, 328 + archOffset);
        record332				 = 		readIntLE(buffer, 332 + archOffset);
        record336				 = 		readIntLE(buffer, 336 + archOffset);
        record340				 = 		readIntLE(buffer, 340 + archOffset);
        licenceType			 =		readIntLE(buffer, 344 + archOffset);
        record348				 = 		readIntLE(buffer, 348 + archOffset);
        record352				 = 		readIntLE(buffer, 352 + archOffset);
        for( i = 0 ; i < 8; i++) 	serialText[i]	= buffer[i + 356 + archOffset];
        // The 32-bit values read as times and dates are widened as unsigned, so values of 2^31 and
        // above stay positive.
        dateLimit			= toUnsignedLong(readIntLE(buffer, 368 + archOffset));
        record372			 = 		readIntLE(buffer, 372 + archOffset);
        dateStart			= toUnsignedLong(readIntLE(buffer, 376 + archOffset));
        record380			 = 		readIntLE(buffer, 380 + archOffset);
        record384			 = 		readIntLE(buffer, 384 + archOffset);
        record388			 = 		readIntLE(buffer, 388 + archOffset);
        displayNumber		 = 		readIntLE(buffer, 392 + archOffset);
        displayPause		 = 		readIntLE(buffer, 396 + archOffset);
        expiryTime			= toUnsignedLong(readIntLE(buffer, 400 + archOffset));
        record404			 = 		readIntLE(buffer, 404 + archOffset);
        record408			 = 		readIntLE(buffer,408 + archOffset);
        lastCheckTime		= toUnsignedLong(readIntLE(buffer, 412 + archOffset));
        // The description bytes occupy 128 bytes starting at 416 plus archOffset, ending just
        // before record544.
        for( i = 0 ; i < 128 ; i++) 	descriptionText[i]	= buffer[i + 416 + archOffset];
        record544			 = 		readIntLE(buffer, 544 + archOffset);
        record548			 = 		readIntLE(buffer, 548 + archOffset);
        record552			 = 		readIntLE(buffer, 552 + archOffset);
        record556			 = 		readIntLE(buffer, 556 + archOffset);
	}
	
	
    /*
    *  packHeader
    *  Compose a block of this instance.
    *  Fills the buffer with random bytes, then writes the signature and the fields.
    */
	public void		packHeader(byte[] buffer)
    {
        int     i;

        // Random filling means bytes that no field covers, such as 40 to 43 plus archOffset, are
        // not left as zeros.
        for( i = 0; i < buffer.length; i++ )
            buffer[i] = (byte) (Math.random()*127.0);

        // Fixed signature bytes at offsets 0 to 3, followed by the block length at offset 4.
        buffer[0] = (byte) 68;
        buffer[1] = (byte) 82;
        buffer[2] = (byte) 73;
        buffer[3] = (byte) 83;
        writeIntLE(buffer, 4, bufferLength);
        writeIntLE(buffer, 8, keySeedA);
        writeIntLE(buffer, 12, keySeedB);
        writeIntLE(buffer, 16, header16);
        writeIntLE(buffer, 20, header20);
        // The cast keeps the low 32 bits, which unpackHeader reads back as unsigned, so values
        // from 0 to 2^32 - 1 survive a round trip.
        writeIntLE(buffer, 24, (int) header24);
        writeIntLE(buffer, 28, header28);
        writeIntLE(buffer, 32, header32);
        writeIntLE(buffer, 36, header36);
        // The key is copied in full, including any bytes after its zero terminator.
        for (i = 0; i < 256; i++) buffer[i + 44 + archOffset] 	= keyBuffer[i];
        writeIntLE(buffer, 300 + archOffset, record300);
        writeIntLE(buffer, 304 + archOffset, record304);
        writeIntLE(buffer, 308 + archOffset, record308);
        writeIntLE(buffer, 312 + archOffset, record312);
        writeIntLE(buffer, 316 + archOffset, record316);
        writeIntLE(buffer, 320 + archOffset, record320);
        writeIntLE(buffer, 324 + archOffset, record324);
        writeIntLE(buffer, 328 + archOffset, record328);
        writeIntLE(buffer, 332 + archOffset, record332);
        writeIntLE(buffer, 336 + archOffset, record336);
        writeIntLE(buffer, 340 + archOffset, record340);
        writeIntLE(buffer, 344 + archOffset, licenceType);
        writeIntLE(buffer, 348 + archOffset, record348);
        writeIntLE(buffer, 352 + archOffset, record352);
        for( i = 0 ; i < 12; i++) buffer[i + 356 + archOffset] 	= serialText[i];
        writeIntLE(buffer, 368 + archOffset, (int) dateLimit);
        writeIntLE(buffer, 372 + archOffset, record372);
        writeIntLE(buffer, 376 + archOffset, (int) dateStart);
        writeIntLE(buffer, 380 + archOffset, record380);
        writeIntLE(buffer, 384 + archOffset, record384);
        writeIntLE(buffer, 388 + archOffset, record388);
        writeIntLE(buffer, 392 + archOffset, displayNumber);
        writeIntLE(buffer, 396 + archOffset, displayPause);
        writeIntLE(buffer, 400 + archOffset, (int) expiryTime);
        writeIntLE(buffer, 404 + archOffset, record404);
        writeIntLE(buffer, 408 + archOffset, record408);
        writeIntLE(buffer, 412 + archOffset, (int) lastCheckTime);
        for (i = 0; i < 128; i++) buffer[i + 416 + archOffset] 	= descriptionText[i];
        writeIntLE(buffer, 544 + archOffset, record544);
        writeIntLE(buffer, 548 + archOffset, record548);
        writeIntLE(buffer, 552 + archOffset, record552);
        writeIntLE(buffer, 556 + archOffset, record556);
    }
}
