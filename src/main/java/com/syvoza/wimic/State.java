package com.syvoza.wimic;

// States of a device (Mic, Speaker) and of the threads that serve it
interface State {
    int STOPPED = 0;
    int PLAYING = 1;
    int MUTED = 2;
    int RUNNING = 3;
    int DESTROYED = 4;
}
