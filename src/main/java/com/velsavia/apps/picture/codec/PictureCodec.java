package com.velsavia.apps.picture.codec;

/**
 * The base of the picture codecs: each kind of codec (a decoder, say) extends it.
 */
public abstract class PictureCodec
{
}
