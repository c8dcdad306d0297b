package com.talnolio.ls.dto.json;

/**
 * Reply to a rebel client whose connection (token, user and seat) checks out: SUCCESS with the
 * server version fields.
 */
public class ValidateConnectionDto extends SimpleJsonResponse {

    public ValidateConnectionDto() {
        super(STATUS_CODE_SUCCESS);
    }
}
