package com.valleza;

/**
 * How the player reaches remote tracks.
 */
public enum PlayerType
{
    STREAM
}
