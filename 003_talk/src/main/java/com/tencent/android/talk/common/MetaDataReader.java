package com.tencent.android.talk.common;

/**
 * 003's name for CommonHelper, whose getMetaData reads the manifest's meta-data.
 */
public class MetaDataReader extends CommonHelper {
}
