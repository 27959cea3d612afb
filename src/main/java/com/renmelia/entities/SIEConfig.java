package com.renmelia.entities;

import java.io.Serializable;

/**
 * One service environment (SIE) and its endpoints, as listed by the DNS records of a SIE response.
 * Serializable so GetSIEResponse can write a list of them to a Parcel.
 */
public class SIEConfig implements Serializable {

    private String description;
    private String name;
    private String owner;
    private String status;
    private String apiEndpoint;
    private String secureApiEndpoint;
    private String hmsEndpoint;

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setApiEndpoint(String apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
    }

    public String getSecureApiEndpoint() {
        return secureApiEndpoint;
    }

    public void setSecureApiEndpoint(String secureApiEndpoint) {
        this.secureApiEndpoint = secureApiEndpoint;
    }

    public void setHmsEndpoint(String hmsEndpoint) {
        this.hmsEndpoint = hmsEndpoint;
    }
}
