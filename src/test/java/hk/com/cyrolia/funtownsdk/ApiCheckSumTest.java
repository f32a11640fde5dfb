package hk.com.cyrolia.funtownsdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiCheckSumTest {

    @Test
    public void checkSumsHashTheirPrefixFieldsAndTheHashedTime() {
        // MD5("mobileapi_param:" + the fields in order + MD5(ts)), computed apart from the code.
        assertEquals("8c54e239cc363eed7cd96b36202a5db4",
                ApiCheckSum.getAPICheckSum("bf", "acc1", "pw1", "10000001", "tok", "data", 1500000000L));
        // MD5("UserEnquiry:" + uid + server + platform + version + MD5(ts)).
        assertEquals("3a5d4df572fa0b25116d851194f5541f",
                ApiCheckSum.getCSEnquiryCheckSum("10000001", "tw", "Android", "1.0", 1500000000L));
    }
}
