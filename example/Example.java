import com.elvotec.htmltemplate.Params;
import com.elvotec.htmltemplate.Template;

/**
 * Renders the template file named by the first argument with the Params
 * read from the file named by the second, and prints the output.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    Template page = new Template(args[0]);
    page.param(Params.readFromFile(args[1]));
    System.out.print(page.output());
  }
}
