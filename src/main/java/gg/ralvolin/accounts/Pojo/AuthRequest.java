/*
 * Body for the auth call. The constructor presets prompt and response_type and leaves client_id
 * unset.
 */
package gg.ralvolin.accounts.Pojo;

import lombok.Data;

@Data
public class AuthRequest {
    String prompt; //@"none"
    String response_type; // @"token id_token code"
    String client_id;
    public AuthRequest() {
        prompt = "none";
        response_type = "token id_token code";
    }
}
