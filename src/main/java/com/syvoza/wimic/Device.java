package com.syvoza.wimic;

// Audio end of a mode: the Mic records and sends, the Speaker receives and plays
abstract class Device {
    abstract void start();
    abstract void mute();
}
