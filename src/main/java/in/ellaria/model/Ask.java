/*
 * Holds a question's quote text and its server id, which both constructors set to -1.
 */
package in.ellaria.model;

/**
 * The question being answered or asked. askId stays -1 until the server gives one.
 */
public class Ask {

    private String quote;
    private long askId;

    /**
     * Leaves quote null until setQuote is called.
     */
    public Ask()
    {
        this.askId = -1;
    }

    public Ask(String quote)
    {
        this.quote = quote;
        this.askId = -1;
    }

    public String getQuote() {
        return quote;
    }

    public void setQuote(String quote) {
        this.quote = quote;
    }

    public long getAskId() {
        return askId;
    }

    public void setAskId(long askId) {
        this.askId = askId;
    }

    @Override
    public String toString() {
        return "Ask{" +
                "quote='" + quote + '\'' +
                ", askId=" + askId +
                '}';
    }
}
