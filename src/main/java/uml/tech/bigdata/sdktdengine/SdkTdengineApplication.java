/*
 * Starts the Spring Boot application by passing this class and the command-line arguments to
 * SpringApplication.
 */
package uml.tech.bigdata.sdktdengine;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class SdkTdengineApplication {

	public static void main(String[] args) {
		SpringApplication.run(SdkTdengineApplication.class, args);
	}

}
