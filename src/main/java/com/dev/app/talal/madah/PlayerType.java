package com.dev.app.talal.madah;

/** How the screens have tracks played; they stream them. */
public enum PlayerType
{
	STREAM
}
