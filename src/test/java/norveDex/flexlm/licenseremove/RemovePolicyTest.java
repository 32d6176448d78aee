package norveDex.flexlm.licenseremove;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class RemovePolicyTest {

    private static final LocalDateTime REQUEST = LocalDateTime.of(2017, 12, 4, 9, 0, 30);

    /**
     * Each session here differs from the request in exactly one field (user, workstation, display,
     * port, or a start after the request), so none of them matches.
     */
    private static final String OTHERS = "Users of f_cad:  (Total of 9 licenses issued;  Total of 5 licenses in use)\n\n"
            + "    user02 ws1 ws1 (v1.000) (licsrv/27000 101), start Mon 12/4 8:00\n"
            + "    user01 ws2 ws1 (v1.000) (licsrv/27000 106), start Mon 12/4 8:00\n"
            + "    user01 ws1 :0 (v1.000) (licsrv/27000 102), start Mon 12/4 8:00\n"
            + "    user01 ws1 ws1 (v1.000) (licsrv/27001 103), start Mon 12/4 8:00\n"
            + "    user01 ws1 ws1 (v1.000) (licsrv/27000 104), start Mon 12/4 9:01\n";

    // 12/29 is after the request in 2017, so it started in 2016
    private static final String MATCH = "    user01 ws1 ws1 (v1.000) (LICSRV/27000 105), start Fri 12/29 9:00, 2 licenses\n";

    private static int next(RemovePolicy policy, String output) {
        return policy.getNextHandle(output, "licsrv", "27000", "user01", "ws1", "ws1", REQUEST);
    }

    @Test
    void singleSessionRemovesNoOtherSession() {
        // SINGLE_SESSION returns -1 even though an earlier matching session exists.
        assertEquals(-1, next(RemovePolicy.SINGLE_SESSION, OTHERS + MATCH));
    }

    @Test
    void allUserSessionsFindsTheUsersEarlierSession() {
        // The matching session names host LICSRV, so hosts compare without regard to case.
        assertEquals(105, next(RemovePolicy.ALL_USER_SESSIONS, OTHERS + MATCH));
        assertEquals(-1, next(RemovePolicy.ALL_USER_SESSIONS, OTHERS));
    }
}
