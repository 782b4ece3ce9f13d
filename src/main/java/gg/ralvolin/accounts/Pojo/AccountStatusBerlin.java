/*
 * Lombok data body for the accountStatus report: user, active flag, inactive reason, session.
 */
package gg.ralvolin.accounts.Pojo;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AccountStatusBerlin {
    String authUserId;
    boolean isActive;
    String inactiveReason;
    String playSessionId;
}
