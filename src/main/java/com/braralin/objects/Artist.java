package com.braralin.objects;

/**
 * An artist as sent by the server. It reads as a Type of type "music", so the cards show it and
 * a tap opens its clips.
 */
public class Artist extends Type {
}
