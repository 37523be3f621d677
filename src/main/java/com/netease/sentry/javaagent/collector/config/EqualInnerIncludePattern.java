/*
 * Delegates validity and URL matching to a parent pattern supplied after construction. Without a
 * parent it reports itself invalid, yet matches every URL.
 */
package com.netease.sentry.javaagent.collector.config;

public class EqualInnerIncludePattern extends AbstractUrlIncludePattern {
  private AbstractUrlIncludePattern parent;

  public EqualInnerIncludePattern() {
    super(null, null,null, null);
  }

  @Override
  public boolean isValid() {
    if (null == parent) {
      return false;
    }
    return parent.isValid();
  }

  @Override
  public boolean matches(String url) {
    if (null == parent) {
      return true;
    }
    return parent.matches(url);
  }

  public AbstractUrlIncludePattern getParent() {
    return parent;
  }

  /**
   * Only the first non-null parent sticks; once one is set, later calls are ignored.
   */
  public void setParent(AbstractUrlIncludePattern parent) {
    if (null == this.parent) {
      this.parent = parent;
    }
  }
}
