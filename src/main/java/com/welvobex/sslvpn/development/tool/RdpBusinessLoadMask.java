/*
 * Holds one Boolean flag per position in a static array; initRdpMask must run first and sets every
 * flag false, and positions outside 0..size-1 throw.
 */
package com.welvobex.sslvpn.development.tool;

public class RdpBusinessLoadMask {
	//规定为一次只能一任务，但是代理可以多任务
	public static Boolean[] rdpMask;
	public static void initRdpMask(int size){
		rdpMask = new Boolean[size];
		for(int i = 0; i < rdpMask.length; i++){
			rdpMask[i] = false;
		}
	}
	public static void setRdpMask(int position, Boolean state){
		rdpMask[position] = state;
	}
	public static Boolean getRdpMask(int position){
		return rdpMask[position];
	}
}
