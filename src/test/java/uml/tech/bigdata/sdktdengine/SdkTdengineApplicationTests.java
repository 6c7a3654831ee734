/*
 * Checks only that the Spring application context can start, since the test body itself is empty.
 */
package uml.tech.bigdata.sdktdengine;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class SdkTdengineApplicationTests {

    @Test
    void contextLoads() {
    }
}
