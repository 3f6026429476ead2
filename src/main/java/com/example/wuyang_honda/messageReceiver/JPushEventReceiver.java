/*
 * Declares a class with no fields, methods or supertype beyond Object.
 */
package com.example.wuyang_honda.messageReceiver;

public class JPushEventReceiver {
	
}
