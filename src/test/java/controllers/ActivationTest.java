package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.*;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;

import play.mvc.Result;
import support.AppTest;

public class ActivationTest extends AppTest {

  @Override
  protected Map<String, Object> config() throws IOException {
    Map<String, Object> conf = super.config();
    conf.put("rebel.ls.test.activationDisabled", false);
    return conf;
  }

  @Test
  public void guiRequestBeforeActivationGoesToActivationPage() {
    Result result = route(fakeRequest(GET, "/"));
    assertEquals(SEE_OTHER, status(result));
    assertEquals("/activation", header(LOCATION, result));

    Result page = route(fakeRequest(GET, "/activation"));
    assertEquals(OK, status(page));
    assertTrue(contentAsString(page).contains("name=\"email\""));
    assertTrue(contentAsString(page).contains("action=\"/activation\""));
  }
}
