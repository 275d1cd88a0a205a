/*
 * Feeds the signed part of a file into a java.security.Signature and reads the code-sign TLV that
 * follows that part. open must come first: it keeps the path, loads the first 4096 bytes into
 * mVerificationBytes and loads the TLV through GetTlv. The header bytes decide the file type. For
 * bash scripts and 32-bit little-endian EM_386 ELF binaries, only the bytes before getTLVOffset
 * are hashed; any other file is hashed whole. getTLVOffset sets both how much is hashed and where
 * the TLV is read from.
 */
package com.cisco.android.nchs.codesign;

import com.cisco.android.filesignerlib.BinaryFile;
import com.cisco.android.filesignerlib.CodeSignException;
import com.cisco.android.filesignerlib.CodeSignTlv;
import com.cisco.android.filesignerlib.LogInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Signature;
import java.security.SignatureException;
import java.util.zip.ZipFile;

public class VerifySignFile {
    /**
     * Script prefixes that IsBashFile looks for in the first 20 bytes.
     */
    private static final String m_strBashHeader_bash = "#!/bin/bash";
    private static final String m_strBashHeader_sh = "#!/bin/sh";
    
    /**
     * Marker searched for in the first 1000 bytes of a bash file. The value after it is read at
     * the width of bashSizeDefault, which is ten characters.
     */
    private static final String mBashSize = "BASH_BASE_SIZE=";
    private static final String bashSizeDefault = "0x00000000";    
    
    /**
     * Cached TLV. Once set by open or SetTlv, GetTlv returns it without rereading the file.
     */
    private CodeSignTlv mCsTlv;
    private LogInterface mLogger;
    
    public VerifySignFile(LogInterface logger) {
        mCsTlv = null;
        mLogger = logger;
    }
    
    /***
     * sets up data and checks file to see if it is of correct form to start hash
     * 
     * @param strFileName File to hash and fill code sign object
     * @throws FileNotFoundException
     * @throws CodeSignException
     */
    public void open(final String strFileName) throws FileNotFoundException, CodeSignException {
        mSignedFilePath = strFileName;
        // A fixed 4096-byte array keeps the later 20-byte and 1000-byte header decodes and the
        // 52-byte ELF parse inside its bounds.
        mVerificationBytes = new byte[FILE_READ_BUFFER_SIZE];
        BinaryFile.Read(mSignedFilePath, mVerificationBytes);
        // GetTlv returns any TLV already held, so a TLV set earlier through SetTlv or an earlier
        // open survives this call.
        mCsTlv  = GetTlv();
    }
       
    /**
     * Needs open first; otherwise IsBashFile throws NullPointerException. Returns false when the
     * file cannot be opened, the TLV offset is invalid, or a Signature update fails.
     */
    public boolean addFileContentsToSignatureHash(final Signature sig) throws FileNotFoundException, CodeSignException {

    	if (IsBashFile()) {
        	return hashTLVEmbeddedFile(sig);
    	} 
    	else if(isElfFile()) {
    	    return hashTLVEmbeddedFile(sig);
     	}
    	else {
    	    return hashZipFile(sig);
    	}
    }
    
    private boolean hashZipFile(final Signature sig) throws FileNotFoundException {
    	boolean bReturn = false;

    	FileInputStream fis;
    	fis = BinaryFile.openFile( mSignedFilePath );
    	if (fis != null) {
    		while (true) {
        		int nBytesRead = 0;
        		byte[] bDataFileBinary = new byte[FILE_READ_BUFFER_SIZE];
        		nBytesRead = BinaryFile.ReadNextChunk(fis, bDataFileBinary);
        		// The update runs before the end check. The final -1 read hashes nothing and then
        		// ends the loop, so each chunk is hashed once.
        		if (false == updateSignatureWithBytes(sig, bDataFileBinary, nBytesRead, FILE_READ_BUFFER_SIZE)) {
        		    try {
        		        fis.close();
        		    } catch (IOException e) {
        		        mLogger.log("IOException occurred when closing zip file " + e);
        		    }
        		    return false;
        		}
        		if (-1 == nBytesRead)
        			break;
    		}
    		try {
				fis.close();
			} catch (IOException e) {
				mLogger.log("IOException occurred when closing zip file " + e);
			}
    		bReturn = true;
    	} else {
    		mLogger.log( "Could not open file." );
    	}
    	return bReturn;
    	
    }

    private boolean hashTLVEmbeddedFile(final Signature sig) throws FileNotFoundException{
    	boolean bReturn = false;
    	int bufferSize = 0;
    	
    	FileInputStream fis = BinaryFile.openFile( mSignedFilePath );
    	
    	if (fis != null) {
    	    
    	    int nBytesToRead = 0;
            try {
                // Gives the number of leading bytes to hash. A CodeSignException, from an
                // unsupported type or an out-of-range offset, closes the stream and returns false.
                nBytesToRead = getTLVOffset();
            } catch (CodeSignException cse) {
                mLogger.log("CodeSignException: " + cse);
                try {
                    fis.close();
                } catch (IOException e) {
                }
                return false;
            }
    	    
    		while (true) {
        		int nBytesRead = 0;
        		
    			// Chunks are capped at 4096 bytes and shrink to the remainder at the end. For
    			// example, an offset of 10000 reads 4096, then 4096, then 1808 bytes, so hashing
    			// stops exactly at the offset.
    			if( FILE_READ_BUFFER_SIZE < nBytesToRead )
    				bufferSize = FILE_READ_BUFFER_SIZE;
    			else
    				bufferSize = nBytesToRead;
    			
        		byte[] bDataFileBinary = new byte[bufferSize];
        		nBytesRead = BinaryFile.ReadNextChunk(fis, bDataFileBinary);
        		if (false == updateSignatureWithBytes(sig, bDataFileBinary, nBytesRead, bufferSize))
        		{
        		    try {
        		        fis.close();
        		    } catch (IOException e) {
        		    }
        		    return false;
        		}
        		// If the file ends before the offset is reached, the loop stops and the bytes
        		// already hashed are still reported as success.
        		if (-1 == nBytesRead) {
        			break;
        		}
        		// A short read simply leaves more for the next round, which then uses a smaller
        		// buffer.
        		nBytesToRead -= nBytesRead;
        		if (0 >= nBytesToRead) {
        			break;
        		}
    		}
    		try {
				fis.close();
			} catch (IOException e) {
				
			}
    		bReturn = true;
    	} else {
    		mLogger.log( "Could not open file." );
    	}
    	return bReturn;
    }
 
    /**
     * Hashes the first actualReadAmount bytes: the whole array when the read filled it, otherwise
     * a trimmed copy so the unfilled tail is left out. A value of -1 hashes nothing and still
     * returns true.
     */
    private boolean updateSignatureWithBytes(final Signature sig, byte[] bytes, int actualReadAmount, int expectedReadAmount)
    {
        boolean success = true;
        
        if (-1 != actualReadAmount) {
            if (actualReadAmount == expectedReadAmount)
            {
                try {
                    sig.update(bytes);
                } catch (SignatureException se) {
                    mLogger.log("SignatureException: " + se);
                    success = false;
                }
            }
            else {
                byte[] temp = new byte[actualReadAmount];
                System.arraycopy(bytes, 0, temp, 0, actualReadAmount);
                try {
                    sig.update(temp);
                } catch (SignatureException se) {
                    mLogger.log("SignatureException: " + se);
                    
                    success = false;
                }
            }
        }
        return success;
    }
    
    /**
     * When no TLV is cached, builds one from the bytes that start at getTLVOffset and run to the
     * end of the file. Throws NullPointerException if open has not loaded the header, and
     * CodeSignException for an unsupported type or a missing TLV.
     */
    public CodeSignTlv GetTlv() throws NullPointerException, CodeSignException {

        if (null == mVerificationBytes)
        {
            throw new NullPointerException("GetTlv - Signable file was not opened");
        }

        CodeSignTlv csTlv = null;

        if (mCsTlv != null)
        {
            // use the one that is already in the object
            csTlv = mCsTlv;
        }
        else
        {
            // read it from the signed file
            File sigF = new File(mSignedFilePath);

            int tlvOffset = getTLVOffset();
            // An offset equal to the file length leaves nothing after the signed part, so the file
            // carries no signature.
            if (tlvOffset == sigF.length())
                throw new CodeSignException(
                        "File has not been signed, there is no signature structure attached to the file");

            csTlv = new CodeSignTlv(mLogger);
            byte[] buffer = getTLVBytesFromSignedFile(tlvOffset);
            // A null read result becomes a CodeSignException instead of being passed to
            // SetCodeSignTlv.
            if (null == buffer)
                throw new CodeSignException("tlv could not be read from file");
            csTlv.SetCodeSignTlv(buffer);
        }

        return csTlv;
    }

   private byte[] getTLVBytesFromSignedFile(int offset)
   {
       return BinaryFile.readFromOffsetToEndOfFile(mSignedFilePath, offset);
   }

    /**
     * Loads new bytes into the held TLV. If none is held yet, one is created with a new JavaLogger
     * instead of mLogger. A null array is rejected.
     */
    public boolean SetTlv(final byte[] data) throws IllegalArgumentException {
        if (null == data)
        {
            throw new IllegalArgumentException("byte[] parameter must not be null");
        }
        
        if (null == mCsTlv) {

        	mCsTlv = new CodeSignTlv(new JavaLogger());
        }

        mCsTlv.SetCodeSignTlv(data);
        return true;
    }
    
    /**
     * Replaces the held TLV object itself; later GetTlv and open calls return this object
     * unchanged.
     */
    public boolean SetTlv(CodeSignTlv csTlv) throws IllegalArgumentException
    {
        if (null == csTlv)
        {
            throw new IllegalArgumentException("CodeSignTlv parameter must not be null");
        }
        
        mCsTlv = csTlv;
        return true;
    }

    
    private boolean IsBashFile() throws NullPointerException {
        if (null == mVerificationBytes)
        {
            throw new NullPointerException("IsBashFile - Sign File must have verification bytes read before checking type");
        }
        
        boolean bIsBashFile = false;
        // Decodes the first 20 bytes with the platform default charset and accepts either prefix.
        String strBash = new String(mVerificationBytes, 0, 20);
        if (strBash.startsWith(m_strBashHeader_bash) || strBash.startsWith(m_strBashHeader_sh)) {
            bIsBashFile = true;
        }
        return bIsBashFile;
    }
    
  /***
   * NOTE: file must be opened before calling this method
   */
    private boolean isElfFile() throws NullPointerException
    {
        if (null == mVerificationBytes)
        {
            throw new NullPointerException("isElfFile - Sign File must have verification bytes read before checking type");
        }
        
        // Parses only the cached header bytes; the file itself is not read again.
        Elf32_Ehdr elf32Hdr = new Elf32_Ehdr(mVerificationBytes);
        return elf32Hdr.IsElfFile();
    }

    private boolean isZipFile() throws NullPointerException
    {
        if (null == mVerificationBytes)
        {
            throw new NullPointerException("isZipFile - Sign File must have verification bytes read before checking type");
        }
        
        if (null == mSignedFilePath)
        {
            throw new NullPointerException("isZipFile - Sign File name must be passed");
        }
            
        boolean bIsZip = false;
        
        try {
            // Only checks that java.util.zip can open the file. The result just picks which
            // CodeSignException getTLVOffset throws.
            new ZipFile(mSignedFilePath).close();
            bIsZip = true;
        } catch (IOException e) {
            bIsZip = false;
        }

        return bIsZip;
    }
       
    /**
     * Returns the signed length plus one; that value both bounds the hash and marks where the TLV
     * is read from. For example, BASH_BASE_SIZE=0x00001000 gives 4096 + 1 = 4097.
     */
    public int getTLVOffset() throws CodeSignException
    {
        int bufferSize = 0;
        // Bash is tested before ELF, so a file that starts with a shebang prefix is never treated
        // as ELF.
        if (IsBashFile()) {
            bufferSize = GetBashBinaryLength() + 1;
        }
        else if (isElfFile()) {
            bufferSize = getElfBinaryLength() + 1;
        }
        else if (isZipFile()) {
            // tlv embedded in zip file is not supported
            throw new CodeSignException("Cannot embed TLV in zip file");
        }
        else {
            throw new CodeSignException("Only support signable bash, binary, or zip "
                    + "files");
        }
        long fileLength = new File(mSignedFilePath).length();
        // Accepts at most fileLength + 1. That is exactly what a zero BASH_BASE_SIZE produces,
        // because GetBashBinaryLength then uses the full file length.
        if (bufferSize < 1 || bufferSize > fileLength + 1) {
            throw new CodeSignException("TLV offset is outside of the file");
        }
        return bufferSize;
    }
    
    private int GetBashBinarySizeOffset() throws CodeSignException {
        if (null == mVerificationBytes)
        {
            throw new CodeSignException("SignFile has not been initialized.  Must call SignFile.open");
        }
                
        // Only the first 1000 bytes are searched, so the marker must sit near the top of the
        // script. The result is the index just past the marker.
        String strBash = new String (mVerificationBytes, 0, 1000);
        final int nSizeStringOffset = strBash.indexOf(mBashSize);
        if (-1 == nSizeStringOffset) {
            throw new CodeSignException("Not a signable Bashe file");
        }

        return nSizeStringOffset + mBashSize.length();
    }
	    
    private int GetBashBinaryLength() throws CodeSignException {
    	int nBaseSize = 0;
    	
    	int nBashBinarySizeOffset = GetBashBinarySizeOffset();
    	String strBash = new String (mVerificationBytes, 0, 1000);
    	String strBaseSize = null;
    	// Takes a fixed ten characters after the marker, so the value must be written at that
    	// width, for example 0x00002A00.
    	strBaseSize = strBash.substring(nBashBinarySizeOffset, nBashBinarySizeOffset + bashSizeDefault.length());
        mLogger.debuglog("SignFile::GetBashBinaryLength strBaseSize = " + strBaseSize);
        
        // decode reads the 0x prefix as hexadecimal, so 0x00002A00 yields 10752. A malformed value
        // throws the unchecked NumberFormatException.
        Integer IBaseSize = Integer.decode(strBaseSize);
        nBaseSize = IBaseSize;
        // Zero means the whole file counts as the binary part, so the file length is used instead.
        if (0 == nBaseSize) {
        	File sigF = new File(mSignedFilePath);
        	nBaseSize = (int) sigF.length();
        }
    	
    	return nBaseSize;
    }

    private int getElfBinaryLength() throws CodeSignException {
        Elf32_Ehdr elf32Hdr = new Elf32_Ehdr(mVerificationBytes);
        if (!elf32Hdr.IsElfFile())
        {
            throw new CodeSignException("Unable to retrieve length of non-Elf file");
        }
        
        // The signed length is taken to end where the section header table ends.
        return elf32Hdr.GetElfBinaryLength();
    
    }
    
    private String mSignedFilePath;
    private byte[] mVerificationBytes;
    private static final int FILE_READ_BUFFER_SIZE = 4096;
    
    /**
     * Reads the fixed ELF32 header fields from a byte array in little-endian order and reports
     * whether it is a 32-bit little-endian EM_386 ELF header.
     */
    private class Elf32_Ehdr
    {
        public class Elf32_Ehdr_struct {
            public byte[] e_ident = new byte[EI_NIDENT];
            public short e_type;                /* file type */
            public short e_machine;         /* required architecture for this file */
            public int e_version;               /* must equal 1 */
            public int e_entry;                 /* module entry point */
            public int e_phoff;                 /* program header table's file offset, if any */
            public int e_shoff;                 /* section header table's file offset */
            public int e_flags;                 /* processor-specific flags */
            public short e_ehsize;              /* size of ELF header */
            public short e_phentsize;           /* size of an entry in the program header array */
            public short e_phnum;               /* 0..e_phnum-1 are valid */
            public short e_shentsize;           /* size of an entry in the section header array */
            public short e_shnum;               /* 0..e_shnum-1 are valid */
            public short s_shstrndx;            /* section header table index of section name string table */
        }
        private Elf32_Ehdr_struct elf32Struct = new Elf32_Ehdr_struct();
        private static final byte   ELFMAG0      = 0x7f;         /* e_ident[EI_MAG0] */
        private static final byte   ELFMAG1      = 0x45;         /* e_ident[EI_MAG1] */
        private static final byte   ELFMAG2      = 0x4c;         /* e_ident[EI_MAG2] */
        private static final byte   ELFMAG3      = 0x46;         /* e_ident[EI_MAG3] */
        
        // EI_CLASS
        private static final int ELFCLASSNONE    = 0;
        private static final int ELFCLASS32      = 1;
        private static final int ELFCLASS64      = 2;
        private static final int ELFCLASSNUM     = 3;
        
        // EI_DATA
        private static final int ELFDATANONE     =0;            /* e_ident[EI_DATA] */
        private static final int ELFDATA2LSB     =1;            /* e_ident[EI_DATA] */
        private static final int ELFDATA2MSB     =2 ;           /* e_ident[EI_DATA] */
        private static final int ELFDATANUM      =3 ;
    
        // e_ident indices
        private static final int EI_MAG0 = 0;
        private static final int EI_MAG1 = 1;
        private static final int EI_MAG2 = 2;
        private static final int EI_MAG3 = 3;
        private static final int EI_CLASS = 4;
        private static final int EI_DATA = 5;
        private static final int EI_VERSION = 6;
        private static final int EI_OSABI = 7;
        private static final int EI_ABIVERSION = 8;
        private static final int EI_PAD = 9;        
    
        private static final int EI_NIDENT = 16;
        
        private static final int EM_486 = 6;        
        private static final int EM_M32 = 1;        //    /* AT&T WE 32100; Some versions 
            //of the GNU assembler use this value 
            //incorrectly. */
        private static final int EM_SPARC = 2;      //   /* Sun SPARC */
        private static final int EM_386 = 3;        //    /* Intel 80386 */
        private static final int EM_68K = 4;        //    /* Motorola 68k family */
        private static final int EM_88K = 5;        //    /* Motorola 88000 */
        private static final int EM_860 = 7;        //    /* Intel 80860 */ 
        private static final int EM_MIPS = 8;       //    /* MIPS RS3000 */
        private static final int EM_NONE = 0;       //     /* No machine */
        
        private static final int sizeOfElfHdr = 0x34;
        
        public Elf32_Ehdr(byte[] bBuffer) {
            
            // A buffer shorter than the 52-byte header is not parsed; e_ident then keeps its
            // zero-filled default and IsElfFile returns false.
            if (sizeOfElfHdr <= bBuffer.length)
            {
                ByteBuffer byteBuf = ByteBuffer.wrap(bBuffer);
                byteBuf.order(ByteOrder.LITTLE_ENDIAN);
                for (int nLoop = 0 ; nLoop < EI_NIDENT ; nLoop++)
                {
                    elf32Struct.e_ident[nLoop] = byteBuf.get();
                }
        
                elf32Struct.e_type = byteBuf.getShort();
                elf32Struct.e_machine = byteBuf.getShort();
                elf32Struct.e_version = byteBuf.getInt();
                elf32Struct.e_entry = byteBuf.getInt();
                elf32Struct.e_phoff = byteBuf.getInt();
                elf32Struct.e_shoff = byteBuf.getInt();
                elf32Struct.e_flags = byteBuf.getInt();
                elf32Struct.e_ehsize = byteBuf.getShort();
                elf32Struct.e_phentsize = byteBuf.getShort();
                elf32Struct.e_phnum = byteBuf.getShort();
                elf32Struct.e_shentsize = byteBuf.getShort();
                elf32Struct.e_shnum = byteBuf.getShort();
                elf32Struct.s_shstrndx = byteBuf.getShort();
            }
    
        }
        
        public boolean IsElfFile() {
    	    
            // All of the four magic bytes, the 32-bit class, little-endian data and machine EM_386
            // must match. ELF files of other classes, byte orders or machines are not treated as
            // ELF here.
            if (ELFMAG0 == elf32Struct.e_ident[EI_MAG0] &&
                ELFMAG1 == elf32Struct.e_ident[EI_MAG1] &&
                ELFMAG2 == elf32Struct.e_ident[EI_MAG2] &&
                ELFMAG3 == elf32Struct.e_ident[EI_MAG3] &&
                ELFCLASS32 == elf32Struct.e_ident[EI_CLASS] &&
                ELFDATA2LSB == elf32Struct.e_ident[EI_DATA] &&
                EM_386 == elf32Struct.e_machine)
                return true;
            else
                return false;
        }
        
        public int GetElfBinaryLength() {
            // Section header table offset plus entry count times entry size, with the shorts
            // promoted to int. For example, e_shoff 8192 with 20 entries of 40 bytes gives 8992,
            // so getTLVOffset returns 8993.
            return elf32Struct.e_shoff + (elf32Struct.e_shnum * elf32Struct.e_shentsize);
        }
    
    };
    


}
