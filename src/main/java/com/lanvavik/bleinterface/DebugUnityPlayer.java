/*
 * Declares one method that sends a string message to a named object's method.
 */
package com.lanvavik.bleinterface;

public interface DebugUnityPlayer
{
	void UnitySendMessage(String callbackGameObject, String callbackMethod, String message);
}
