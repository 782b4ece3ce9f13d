/*
 * Lombok fields read from the instance user data: token, ids, renderer endpoint and location.
 */
package gg.ralvolin.accounts.Pojo;

import lombok.Data;

@Data
public class InstanceUserData {
    String token;
    String nowInstanceId;
    String renderer_ip;
    String renderer_port;
    String environment;
    String geo;
    String region;
}
