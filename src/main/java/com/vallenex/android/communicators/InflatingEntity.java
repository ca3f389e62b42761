package com.vallenex.android.communicators;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.GzipDecompressingEntity;

/** A gzip-encoded response body, read inflated. */
public class InflatingEntity extends GzipDecompressingEntity {

    /**
     * Takes the entity whose Content-Encoding is gzip; its content is inflated as it is read.
     */
    public InflatingEntity(HttpEntity wrapped) {
        super(wrapped);
    }
}
