package sample;

/**
 * The README's sample input: readParam is the input, escape the sanitizer, and query, render,
 * write, delete and log are sinks. String + is kept out of the tainted flows, since WALA does not
 * follow it.
 */
public class Shop {
  private String saved;

  static String readParam() {
    return new String("user input");
  }

  static String escape(String s) {
    return s.indexOf('<') < 0 ? s : "";
  }

  static String repeat(String s, int n) {
    return n == 0 ? s : repeat(s, n - 1);
  }

  static void query(String sql) {}

  static void render(String html) {}

  static void write(String data) {}

  static void delete(String name) {}

  static void log(String line) {}

  void store() {
    // This line puts the field write's instruction index and bytecode index on different lines.
    log("storing");
    saved = readParam();
  }

  void load() {
    write(saved);
  }

  public static void main(String[] args) {
    query(readParam());
    render(escape(readParam()));
    Shop shop = new Shop();
    shop.store();
    shop.load();
    String name = args.length > 0 ? readParam() : "none";
    delete(name);
    log(repeat(readParam(), args.length));
  }
}
