package bravevex.android.sdk.webdav.model;

import java.util.List;

import bravevex.android.sdk.webdav.DavResource;

/**
 * A WebDAV multistatus answer: one resource per response element, in document order.
 */
public class Multistatus {

    private final List<DavResource> resources;

    public Multistatus(List<DavResource> resources) {
        this.resources = resources;
    }

    public List<DavResource> getResources() {
        return resources;
    }
}
