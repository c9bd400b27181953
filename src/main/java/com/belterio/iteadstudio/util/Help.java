/*
 * Builds and checks 7-byte serial frames laid out as 0x55 header, command byte, three key bytes
 * low byte first, XOR checksum and 0xAA trailer. IdkeyMemory rebuilds a key from received bytes,
 * and checkIdkey recomputes the checksum to validate a frame. The hex helpers format data for
 * display, and TipHelper drives the device vibrator.
 */
package com.belterio.iteadstudio.util;

import android.app.Activity;
import android.app.Service;
import android.os.Vibrator;

public class Help {
	//发送帕斯协议Id标识
	public static byte[] ParisendMessage(){
		byte[] sendMessage = new byte[7];
		sendMessage[0] = (byte) 0x55;
		sendMessage[1] = (byte) 0x50;//'P'
		sendMessage[2] = (byte) 0;
		sendMessage[3] = (byte) 0;
		sendMessage[4] = (byte) 0;
		sendMessage[5] = (byte) 0x50;//'P'
		sendMessage[6] = (byte) 0xAA;
		return sendMessage;
	}
	//发送Idkey
	public static byte[] IdkeysendMessage(byte Startbyte,int IdkeyMm){
		byte[] sendMessage = new byte[7];
		sendMessage[0] = (byte) 0x55;
		sendMessage[1] = Startbyte;
		// Only the low 24 bits of IdkeyMm are sent; for example, 0x123456 goes out as 56 34 12.
		sendMessage[2] = (byte)  (IdkeyMm & 0xff);
		sendMessage[3] = (byte) ((IdkeyMm >> 8) & 0xff);
		sendMessage[4] = (byte) ((IdkeyMm >> 16) & 0xff);
		// The checksum covers the command and key bytes only, not the header or trailer.
		sendMessage[5] = (byte) (Startbyte^sendMessage[2]^sendMessage[3]^sendMessage[4]);//异或校验
		sendMessage[6] = (byte) 0xAA;
		return sendMessage;
	}
	//提取串口接收到的识别符
	public static int IdkeyMemory(byte Idkey1, byte Idkey2, byte Idkey3) {
		byte[] IdkeyArray = new byte[]{Idkey1,Idkey2,Idkey3};
		int Outcome=0;
		for (int i = 0; i <IdkeyArray.length; i++) {
			byte Outbyte=IdkeyArray[i];
			// Masking with 0xff stops negative bytes from sign-extending, so bytes 56 34 12 give
			// 0x123456.
			Outcome+=(Outbyte&0xff)<<(8*i) ;
		}
		return Outcome;
	}
	//校验Idkey
	public static boolean checkIdkey(byte Instruction,int IdkeyMm,byte Xor){
		boolean CheckId=true;
		byte Idkey1 = (byte)  (IdkeyMm & 0xff);
		byte Idkey2 = (byte) ((IdkeyMm >> 8) & 0xff);
		byte Idkey3 = (byte) ((IdkeyMm >> 16) & 0xff);
		byte ExpectedXor=(byte) (Instruction^Idkey1^Idkey2^Idkey3);
		// True only when the received checksum equals the recomputed one.
		return Xor==ExpectedXor?CheckId:!CheckId;
	}
	//将String类型的hello Word 转换成Hex
	public static String stringToHex(String whex){
		//将String类型的whex转换成可读的Hex数组
		String Out="";
		for(int i=0;i<whex.length();i++){
			int charint=whex.charAt(i); 
			String Ha=Integer.toHexString(charint);
			// Characters above 0xFF produce more than two hex digits.
			Ha=Ha.length()==1?'0'+Ha:Ha;
			Out+=Ha+" ";
		}
		return Out;
	}
	//将byte类型转换为Hex
	public static String byteToHex(byte[] b, int len) {
		//将b的前len个字节转换成可读的Hex数组
		StringBuffer sb = new StringBuffer();
		// len must not exceed b.length.
		for (int i = 0; i < len; i++) {
			String Ha=Integer.toHexString(b[i] & 0xFF);
			Ha=Ha.length()==1?'0'+Ha:Ha;
			sb.append(Ha+" ");
		}
		return sb.toString();

	}
	public static class TipHelper{ 
	  
        public static void Vibrate(final Activity activity, long milliseconds) { 
            Vibrator vib = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);  
            vib.vibrate(milliseconds);  
        } 
        
        public static void Vibrate(final Activity activity, long[] pattern,boolean isRepeat) { 
            Vibrator vib = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);  
            // Repeating restarts at pattern index 1, while -1 plays the pattern once.
            vib.vibrate(pattern, isRepeat ? 1 : -1);  
        } 
    } 

}
