package com.ralvino.gcigarettoid;

//Receives the accelerometer values that ListenerManager hands on
public interface CigListener
{
	public void onAccelerationChanged(float x, float y, float z);
}
