package com.renravel.sdk.model;

import java.io.Serializable;

/**
 * The user who made a snapture product, as given in the product's "contributor" JSON.
 */
public class Contributor implements Serializable {
    private static final long serialVersionUID = 6127438815032746621L;
    private int id;
    private String identifier;
    private String nickname;

    public Contributor(int id, String identifier, String nickname) {
        this.id = id;
        this.identifier = identifier;
        this.nickname = nickname;
    }

    /**
     * The contributor's app-instance identifier.
     */
    public String getIdentifier() {
        return identifier;
    }

    public String getNickname() {
        return nickname;
    }
}
