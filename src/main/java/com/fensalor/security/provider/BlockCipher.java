/*
 * Buffers input into cipher blocks and chains them through a chosen mode and padding, leaving the
 * block transform itself to subclasses through init, encrypt and decrypt. engineSetMode and
 * engineSetPadding choose the strategies; engineInit records direction, random source and IV,
 * allocates the one-block buffer, falls back to CBC with PKCS5 padding, and resets the mode.
 * engineUpdate copies input into the buffer and hands each full block to the mode; engineDoFinal
 * pads or unpads the last block and resets so the instance can run again with the same key and IV.
 * The inner mode and padding classes all read and write the outer buffer, bufferLen and state.
 */
package com.fensalor.security.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public abstract class BlockCipher extends CipherSpi {
   /**
    * Holds the operation passed to engineInit; modes and paddings branch on whether it equals
    * Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
    */
   protected int state;
   protected int blockSize;
   /**
    * Comes from an IvParameterSpec, or is filled with random bytes by CBC, CFB or OFB reset when
    * encrypting without one; it is kept so every reset restarts the chain from the same value.
    */
   protected byte IV[]=null;
   protected SecureRandom random;
   protected Mode mode;
   protected Padding padding;
   
   private class CBCMode extends Mode {
       private byte chainBlock[];
       
       /**
        * Decrypting without an IV fails because the first block cannot be unchained; otherwise the
        * chain is loaded with a copy of the IV so IV itself is never overwritten.
        */
       void reset() throws InvalidKeyException {
           if (IV==null) {
               if (state==Cipher.ENCRYPT_MODE) {
                   IV=new byte[blockSize];
                   random.nextBytes(IV);
               } else
               if (state==Cipher.DECRYPT_MODE) {
                   throw new InvalidKeyException("IV required");
               }
           }
           chainBlock=new byte[blockSize];
           System.arraycopy(IV,0,chainBlock,0,blockSize);
       }
       
       /**
        * Encrypting XORs the plaintext with the previous ciphertext and encrypts straight into
        * chainBlock, so the new ciphertext is both output and next chain value. Decrypting saves
        * the incoming ciphertext only after the XOR, since the XOR still needs the previous one.
        */
       void updateBlock(byte obuf[],int p) {
           int i;

           if (state==Cipher.ENCRYPT_MODE) {
               for (i=0; i<blockSize; i++) {
                   buffer[i]^=chainBlock[i];
               }
               encrypt(buffer,0,chainBlock,0);
               System.arraycopy(chainBlock,0,obuf,p,blockSize);
           } else
           if (state==Cipher.DECRYPT_MODE) {
               decrypt(buffer,0,obuf,p);
               for (i=0; i<blockSize; i++) {
                   obuf[p+i]^=chainBlock[i];
               }
               System.arraycopy(buffer,0,chainBlock,0,blockSize);
           }
       }
       
       /**
        * Same transform as updateBlock but leaves chainBlock alone, because engineDoFinal calls
        * resetState right after, which reloads it from the IV.
        */
       void doFinalBlock(byte obuf[],int p) {
           int i;

           if (state==Cipher.ENCRYPT_MODE) {
               for (i=0; i<blockSize; i++) {
                   buffer[i]^=chainBlock[i];
               }
               encrypt(buffer,0,obuf,p);
           } else
           if (state==Cipher.DECRYPT_MODE) {
               decrypt(buffer,0,obuf,p);
               for (i=0; i<blockSize; i++) {
                   obuf[p+i]^=chainBlock[i];
               }
           }
       }
   }
   /**
    * Each block is transformed on its own, so there is no chain or IV to reset.
    */
   private class ECBMode extends Mode {
       void reset() {
       }

       void updateBlock(byte obuf[],int p) {
           if (state==Cipher.ENCRYPT_MODE) {
               encrypt(buffer,0,obuf,p);
           } else
           if (state==Cipher.DECRYPT_MODE) {
               decrypt(buffer,0,obuf,p);
           }
       }
       
       /**
        * Any state other than encryption is treated as decryption here, unlike updateBlock, which
        * does nothing for other states.
        */
       void doFinalBlock(byte obuf[],int p) {
           if (state==Cipher.ENCRYPT_MODE) {
               encrypt(buffer,0,obuf,p);
           } else {
               decrypt(buffer,0,obuf,p);
           }
       }
   }
   private class CFBMode extends Mode {
       private byte chainBlock[];

       void reset() throws InvalidKeyException {
           if (IV==null) {
               if (state==Cipher.ENCRYPT_MODE) {
                   IV=new byte[blockSize];
                   random.nextBytes(IV);
               } else
               if (state==Cipher.DECRYPT_MODE) {
                   throw new InvalidKeyException("IV required");
               }
           }
           chainBlock=new byte[blockSize];
           System.arraycopy(IV,0,chainBlock,0,blockSize);
       }
       
       /**
        * Both directions run the block encryption on the previous ciphertext to get a keystream
        * and XOR it with the input; the chain then takes the ciphertext, which is the output when
        * encrypting and the input buffer when decrypting.
        */
       void updateBlock(byte obuf[],int p) {
           int i;
           
           if (state==Cipher.ENCRYPT_MODE) {
               encrypt(chainBlock,0,obuf,p);
               for (i=0; i<blockSize; i++) {
                   obuf[p+i]^=buffer[i];
               }
               System.arraycopy(obuf,p,chainBlock,0,blockSize);
           } else
           if (state==Cipher.DECRYPT_MODE) {
               encrypt(chainBlock,0,obuf,p);
               for (i=0; i<blockSize; i++) {
                   obuf[p+i]^=buffer[i];
               }
               System.arraycopy(buffer,0,chainBlock,0,blockSize);
           }
       }
       
       void doFinalBlock(byte obuf[],int p) {
           updateBlock(obuf,p);
       }
   }
   /**
    * The keystream depends only on the IV and key, so the same steps serve both directions and no
    * state check is needed.
    */
   private class OFBMode extends Mode {
       private byte streamBuf[];
       
       void reset() throws InvalidKeyException {
           if (IV==null) {
               if (state==Cipher.ENCRYPT_MODE) {
                   IV=new byte[blockSize];
                   random.nextBytes(IV);
               } else
               if (state==Cipher.DECRYPT_MODE) {
                   throw new InvalidKeyException("IV required");
               }
           }
           streamBuf=new byte[blockSize];
           System.arraycopy(IV,0,streamBuf,0,blockSize);
       }
       
       void updateBlock(byte obuf[],int p) {
           int i,j=p;
           
           // Encrypts the keystream block in place, so subclass encrypt receives the same array
           // and offset for input and output.
           encrypt(streamBuf,0,streamBuf,0);
           for (i=0; i<blockSize; i++) {
               obuf[j++]=(byte)(buffer[i]^streamBuf[i]);
           }
       }
       
       void doFinalBlock(byte obuf[],int p) {
           updateBlock(obuf,p);
       }
   }
   /**
    * updateBlock and doFinalBlock read a full block from buffer and write blockSize bytes at
    * obuf[p].
    */
   private abstract class Mode {
       abstract void reset() throws InvalidKeyException;
       abstract void updateBlock(byte obuf[],int p);
       abstract void doFinalBlock(byte obuf[],int p);
   }
   
   /**
    * extra is how many input bytes engineUpdate must keep back in the buffer; doPadding completes
    * the buffer and returns whether a final block must be processed; doUnPadding returns how many
    * bytes of the last decrypted block are data.
    */
   private abstract class Padding {
       int extra () { return 0; }
       abstract boolean doPadding () throws IllegalBlockSizeException;
       abstract int doUnPadding (byte buf[]) throws BadPaddingException;
       
   }
   private class PKCS5Padding extends Padding {
       int extra () {
           // Holding back one byte while decrypting keeps a complete last block buffered for
           // doFinal to unpad: with blockSize 8 and 16 input bytes, engineUpdate processes one
           // block and keeps eight, while encryption processes both.
           return state==Cipher.DECRYPT_MODE? 1:0;
       }
       
       boolean doPadding () {
           // n is from 1 to blockSize, so a full block of padding is added when nothing is
           // buffered: with blockSize 8 and bufferLen 5, three bytes of value 3 are written.
           int i,n=blockSize-bufferLen;
           
           for (i=0; i<n; i++) {
               buffer[bufferLen+i]=(byte)n;
           }
           return true;
       }
       
       int doUnPadding (byte buf[]) throws BadPaddingException {
           // Only the last byte is read: a value of 3 with blockSize 8 keeps 5 bytes.
           byte n=buf[buf.length-1];
           if (n<1 || n>blockSize) {
             throw new BadPaddingException("Weird number of padding bytes: "+
                                           n+" detected");
           }
           return blockSize-n;
       }
   }
   private class NoPadding extends Padding {
       boolean doPadding () throws IllegalBlockSizeException {
           // Data left over at the end cannot be padded, so it is an error; an empty buffer means
           // no final block is produced.
           if (bufferLen!=0) {
               throw new IllegalBlockSizeException("needs padding");
           }
           return false;
       }
       
       int doUnPadding (byte buf[]) {
           return blockSize;
       }
   }
   private class Zeroes extends Padding {
       boolean doPadding () throws IllegalBlockSizeException {
           // An empty buffer yields no final block; otherwise the block is zero-filled, and
           // decryption keeps those zeros since doUnPadding returns the full block.
           if (bufferLen==0) {
               return false;
           }
           for (int i=0,n=blockSize-bufferLen; i<n; i++) {
              buffer[bufferLen+i]=0;
           }
           return true;
       }
       
       int doUnPadding (byte buf[]) {
           return blockSize;
       }
   }
   
   /**
    * Holds the current partial block; only the first bufferLen bytes, from 0 to blockSize, are
    * pending input.
    */
   private byte buffer[];
   private int bufferLen;
   
   protected BlockCipher(int blockSize) {
       this.blockSize=blockSize;
   }

   /**
    * Leaves blockSize at 0; engineInit sizes the buffer from it.
    */
   protected BlockCipher() {        
   }

   //configure a cipher mode
   protected void engineSetMode(String mode)
       throws NoSuchAlgorithmException {
       // A reference check comes before equals; a null or unknown name reaches the exception.
       if ("CBC" ==mode || "CBC".equals(mode)) {
           this.mode = new CBCMode();
       } else if ("ECB" ==mode || "ECB".equals(mode)) {
           this.mode = new ECBMode();
       } else if ("CFB" ==mode || "CFB".equals(mode)) {
           this.mode = new CFBMode();
       } else if ("OFB" ==mode || "OFB".equals(mode)) {
           this.mode = new OFBMode();
       } else {
           throw new NoSuchAlgorithmException(mode+" not supported");
       }
   }

   //configure padding in cipher
   protected void engineSetPadding(String padding)
       throws NoSuchPaddingException {
       // PKCS#5 is accepted as another name for PKCS5Padding.
       if ("PKCS5Padding" ==padding || "PKCS#5"==padding ||
           "PKCS5Padding".equals(padding) || "PKCS#5".equals(padding)) {
           this.padding = new PKCS5Padding();
       } else if ("NoPadding" ==padding ||
                  "NoPadding".equals(padding)) {
           this.padding = new NoPadding();
       } else if ("Zeroes" ==padding ||
                  "Zeroes".equals(padding)) {
           this.padding = new Zeroes();
       } else {
           throw new NoSuchPaddingException(padding+" not supported");
       }
   }

    //getting block size
   protected int engineGetBlockSize() {
       return blockSize;
   }
   
    //getting an output size based on buffered and new input data
   protected int engineGetOutputSize(int inLen) {
       // Encryption rounds up to the next block, adding a whole block on an exact multiple: with
       // blockSize 8, 5 buffered plus 11 new gives 16, then 24. Decryption returns the plain sum.
       int outLen = inLen+bufferLen;
       if (state==Cipher.ENCRYPT_MODE){
           outLen += blockSize-outLen%blockSize;
       }
       return outLen;
   }
   
   //getting current key size
   protected int engineGetKeySize(Key key)
        throws InvalidKeyException {
       // Measures the encoded key, converting bytes to bits.
       return key.getEncoded().length*8;   //bits
   }

    //getting initial vector
   protected byte[] engineGetIV() {
       // Null for ECB, or after a CBC, CFB or OFB init without a spec until encryption generates
       // one in reset.
       return IV;
   }
   
   protected AlgorithmParameters engineGetParameters() {
       return null;
   }

   //initializing the cipher without parameters
   protected void engineInit(int state, Key key, SecureRandom random)
            throws InvalidKeyException {
       // With no spec the IV is null, so CBC, CFB and OFB encryption get a random IV while
       // decryption fails with InvalidKeyException.
       try {
           engineInit(state, key, (AlgorithmParameterSpec)null, random);
       } catch(InvalidAlgorithmParameterException e) {
           // ignored
       }
   }

   //initializing the cipher with parameters and resetting the buffer
   protected void engineInit(int state, Key key, AlgorithmParameterSpec params,
           SecureRandom random)
           throws InvalidKeyException, InvalidAlgorithmParameterException {
       // State and random must be set before mode.reset, which reads both to make or demand an IV;
       // the subclass init runs before the buffer is allocated.
       this.state = state;
       this.random = random;
       if (params instanceof IvParameterSpec) {
           this.IV = ((IvParameterSpec)params).getIV();
       } else {
           this.IV = null;
       }
       init(key, params);
       buffer = new byte[blockSize];
       bufferLen = 0;
       if (padding == null) {
           padding = new PKCS5Padding();
       }
       if (mode == null) {
           mode = new CBCMode();
       }
       mode.reset();
   }
   
    /**
     * The underlying implementation throws an exception.
     */
   protected void engineInit(int state, Key key,
         AlgorithmParameters parameters, SecureRandom random )
       throws InvalidKeyException, InvalidAlgorithmParameterException {
           // Initialising from an AlgorithmParameters object always fails.
           throw new InvalidAlgorithmParameterException("not supported");
   }

    
   protected byte[] engineUpdate(byte[] input, int offset, int length) {
       try {
           // The result is sized by engineGetOutputSize and trimmed to what engineUpdate wrote.
           byte[] result=new byte[engineGetOutputSize(length)];
           int outLen =
                engineUpdate(input, offset, length, result, 0);
           if(result.length == outLen) {
               return result;
           }
           byte[] tmp=new byte[outLen];
           System.arraycopy(result, 0, tmp, 0, outLen);
           return tmp;
       } catch(ShortBufferException e) {
           // should never happen
           return null;
       }
   }

   protected int engineUpdate(byte input[], int offset, int length,
                              byte[] output, int outOffset)
       throws ShortBufferException
   {
       // n is the room left in the buffer; a block is processed only while more than extra bytes
       // would remain. With blockSize 8, bufferLen 3 and 10 new bytes while encrypting, 5 fill one
       // block, and 5 stay buffered; 8 is returned.
       int n,p=0;
       
       n=blockSize-bufferLen;
       while((length-n)>=padding.extra()) {
           System.arraycopy(input,offset,buffer,bufferLen,n);
           mode.updateBlock(output,outOffset);
           offset+=n;
           length-=n;
           outOffset+=blockSize;
           p+=blockSize;
           n=blockSize;
           bufferLen=0;
       }
       System.arraycopy(input,offset,buffer,bufferLen,length);
       bufferLen+=length;
       return p;
   }

   protected byte[] engineDoFinal(byte[] input, int offset, int length)
          throws IllegalBlockSizeException, BadPaddingException {
      try {
        // The array is sized by engineGetOutputSize and trimmed to the count written.
        byte[] temp=new byte[engineGetOutputSize(length)];
        int returnLength = engineDoFinal(input, offset, length, temp, 0);
        if(temp.length == returnLength) {
            return temp;
        }
        byte[] tmp=new byte[returnLength];
        System.arraycopy(temp, 0, tmp, 0, returnLength);
        return tmp;
      } catch(ShortBufferException e) {
          // should never happen
          return null;
      }
   }


   protected int engineDoFinal(byte[] input, int inOffset, int inLength,
                               byte[] output, int outOffset)
       throws IllegalBlockSizeException, BadPaddingException,
              ShortBufferException
   {
       // Whole blocks are written first through engineUpdate, so result counts their bytes and the
       // final block goes after them.
       int l, result=engineUpdate(input, inOffset, inLength, output, outOffset);
       if (state == Cipher.ENCRYPT_MODE) {
           // False means no final block, so only the whole-block bytes are returned.
           if (!padding.doPadding()) {
               resetState();
               return result;
           }
           mode.doFinalBlock(output,outOffset+result);
           resetState();
           return result+blockSize;
       } else
       if (state == Cipher.DECRYPT_MODE) {
           // Anything buffered must be exactly one block; with PKCS5 padding the extra byte held
           // back guarantees a full block is present.
           if (bufferLen==0) {
               resetState();
               return result;
           }
           if (bufferLen!=blockSize) {
               throw new IllegalBlockSizeException("input length is not a multiple of block size");
           }
           // The last block is decrypted into a scratch array so only the l data bytes reach
           // output.
           byte temp[]=new byte[blockSize];
           mode.doFinalBlock(temp,0);
           l=padding.doUnPadding(temp);
           System.arraycopy(temp,0,output,outOffset+result,l);
           resetState();
           return result+l;
       }
       // Reached only when state is neither encryption nor decryption.
       return 0;
   }

   /**
    * Reloads the chain from the stored IV so a later operation starts like the first; the
    * exception is ignored because init already set or required the IV.
    */
   private void resetState() {
       bufferLen=0;
       try {
           mode.reset();
       } catch(InvalidKeyException e) {
           // IV is already set from init
       }
   }


   //layer callback
   protected abstract void init(Key key, AlgorithmParameterSpec params)
          throws InvalidKeyException, InvalidAlgorithmParameterException;

   /**
    * Transforms one block from input at inOffset into output at outOffset; CFB and OFB also call
    * this when decrypting, and OFB passes one array at the same offset for both.
    */
   protected abstract void encrypt(byte[] input, int inOffset, byte[] output,
                             int outOffset);

   protected abstract void decrypt(byte[] input, int inOffset, byte[] output,
                             int outOffset);
}
