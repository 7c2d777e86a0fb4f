package net.evsavo.document.element;

/**
 * Mark end. Must be the final element in the mark.
 */
public class ElementMarkEnd extends Element
{
		/**
		 * The mark this element ends.
		 */
		private ElementMark mark;
		
		/**
		 * ElementMarkEnd constructor. 
		 */
		public ElementMarkEnd(ElementMark mark)
		{
			this.mark = mark;
		}

		/**
		 * ElementMarkEnd copy constructor. 
		 * @param e The ElementMarkEnd.
		 */
		public ElementMarkEnd(ElementMarkEnd e)
		{
			super(e);
			this.mark = e.mark;
		}

		public ElementMarkEnd duplicate(int start, int length)
		{
			return new ElementMarkEnd(this);
		}

		public Element dup(boolean deep)
		{
			// The new end shares the same ElementMark instance, not a copy.
			return new ElementMarkEnd(mark);
		}
		
		public boolean isMatch(ElementMark mark)
		{
			// Matches on name alone, so a mark whose text differs still matches. Both marks must
			// have non-null names.
			return (this.mark.getName().equals(mark.getName()));
		}

		/**
		 * Returns the mark this element ends.
		 * @return The mark this element ends.
		 */
		public ElementMark getMark()
		{
			return mark;
		}

		/**
		 * Sets the mark this element ends.
		 * @param mark The mark this element ends.
		 */
		public void setMark(ElementMark mark)
		{
			this.mark = mark;
		}

		public boolean equals(Object e)
		{
			// same class?
			if (!(e instanceof ElementMarkEnd))
				return false;
			// Delegates to ElementMark.equals, so name and text must both match. mark must be
			// non-null.
			return (((ElementMarkEnd)e).mark.equals(mark));
		}

		public int hashCode()
		{
			// Uses the same mark as equals, so the hash stays consistent.
			return mark.hashCode();
		}

		public int getType()
		{
			return Element.TYPE_MARK_END;
		}

		public String toString()
		{
			return "{mark-end}";
		}
}
