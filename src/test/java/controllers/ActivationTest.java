package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.*;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import play.mvc.Result;

public class ActivationTest {

  @Test
  public void guiRequestBeforeActivationGoesToActivationPage() throws Exception {
    Map<String, Object> conf = new HashMap<String, Object>(inMemoryDatabase());
    conf.put("rebel.ls.dataDir", Files.createTempDirectory("ls-test").toString());
    conf.put("rebel.ls.test.activationDisabled", false);
    running(fakeApplication(conf), new Runnable() {
      public void run() {
        Result result = route(fakeRequest(GET, "/"));
        assertEquals(SEE_OTHER, status(result));
        assertEquals("/activation", header(LOCATION, result));

        Result page = route(fakeRequest(GET, "/activation"));
        assertEquals(OK, status(page));
        assertTrue(contentAsString(page).contains("name=\"email\""));
        assertTrue(contentAsString(page).contains("action=\"/activation\""));
      }
    });
  }
}
