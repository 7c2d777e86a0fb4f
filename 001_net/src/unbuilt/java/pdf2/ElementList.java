package pdf2;

import error.FilterException;
import java.io.IOException;

/**
* A sequential list of composite entities. Some or all 
 * of the entities may be nested.
 *
 */
public class ElementList extends ContentList {

	//utility static values
	private static boolean markFound;

	//non-static values
	private PdfPageNode tail;
	private ElementGroup markNode;
	//countdown used when searching for the element group at an index
	private int markIndex;
	//total element groups in the tree
	private int childCount;
	//max children per child node
	private byte maxPerNode = 10;
	//element groups numbered so far, plus one
	protected int markCount;

	/**
	 * Node structure is created on insertion.
	 */
	protected ElementList(PdfDocument owner) {
		super(owner);
		this.tail = null;
		this.markNode = null;
		this.markIndex = 0;
		this.childCount = 0;
	}
	
	//************************************************
	//count all the eligible objects in the list
	//************************************************
	synchronized void recount() throws FilterException {
		this.childCount = count(head);
	}
	
/**
	 * Appends a composite at the end of the tree.
	 */
	protected synchronized void insert(PdfPageNode entity) {
		// The first insertion creates an empty root, which is also the tail.
		if (head == null) {
			head = new PdfPages2();
			this.tail = this.head;
		}
		// Depth below the tail along its first children: 0 for an empty node, 1 when it holds
		// leaves directly.
		int count = size(tail);
		PdfPages2 node;
		//check if tail is the root
		if (tail == head) {
			// Chains count-1 new nodes under the tail, so the entity lands at the same depth as
			// the existing leaves.
			if (tail.children.size() < maxPerNode) {
				for (int i = 1; i < count; i++) {
					node = new PdfPages2();
					tail.addChild(node);
					this.tail = (PdfPages2) node;
				}
			} else {
			//the root is full, so a new root is put above it
				PdfPageNode top = new PdfPages2();
				top.addChild(head);
				PdfPageNode next = top;
				for (int i = 0; i < count; i++) {
					node = new PdfPages2();
					next.addChild(node);
					next = node;
				}
				this.tail = next;
				this.head = top;
			}
		} else {
			for (int i = 1; i < count; i++) {
				node = new PdfPages2();
				tail.addChild(node);
				this.tail = (PdfPages2) node;
			}
		}
		//finally, attach after appropriate number of child nodes are added
		tail.addChild(entity);
		// Moves the tail up past full nodes, so the next insert starts where there is room.
		this.advanceTail();
		// Counts every inserted entity, while recount counts only visible element groups.
		this.childCount++;
	}

	/**
	 * Walks up the tree until a node with room for more children
	 * or the head is found. 
	 *
	 */
	private synchronized void advanceTail() {
		//the head is never passed
		if (this.tail != null && this.tail != head) {
			if (this.tail.children.size() >= maxPerNode) 
				this.tail = this.tail.parent;
			else return;
		}
		else return;
		this.advanceTail();
	}
	
	/**
	 * Returns the number of levels in a subtree
	 */
	private int size(PdfPageNode root) {
		// Counts edges along the first-child path, so a null or childless node gives 0.
		int count = 0;
		PdfPageNode node = root;
		while (node != null) {
			if(node.children != null && node.children.size() != 0) {
				node = (PdfPageNode) node.getChild(0);
				count++;
			} else break;
		}
		return count;
	}

	//***************************************************
	// prune the tree and assign the next object numbers
	// to its visible nodes
	//***************************************************
	protected void set() throws IOException {
		// An empty tree numbers nothing and leaves markCount unchanged.
		if (head == null)
			return;
		synchronized (ElementList.class) {
			pruneChildren(head);
		}
		// With more than one group, one object number is skipped before the nodes are numbered.
		if (childCount > 1)
			owner.nextObjectNumber++;
		// Grows by one per visible group, ending at the group count plus one.
		this.markCount = 1;
		assignObjectNumbers(head);
	}

	//***************************************************
	// assign object numbers to all nodes that are not
	// hidden
	//***************************************************
	
	protected void assignObjectNumbers(PdfPageNode analyzed) throws IOException {
		// Pre-order numbering. A hidden node skips its whole subtree, and a group's set runs right
		// after its own number, before its children are numbered.
		if (analyzed == null || analyzed.hidden)
			return;
		//assign a number to the node dictionary
		analyzed.getDictionary().setObjectNumber(owner.nextObjectNumber++);
		//where a node child is a group, treat it like an embedded top level page
		if (analyzed instanceof ElementGroup && !analyzed.hidden) {
			((ElementGroup) analyzed).set(owner);
			this.markCount++;
		}
		//recurse to the subtree
		int count = (analyzed.children == null)? 0 : analyzed.getChildren().size();
		for (int i = 0; i < count; i++) {
			assignObjectNumbers(analyzed.getChild(i));
		}
	}

	//***************************************************
	//A node is retained if one of its descendants is a
	//element group; all nodes that are not retained or
	//element groups are removed from the tree.
	//***************************************************
	private void pruneChildren(PdfPageNode analyzed) {
		// Groups are kept as they are, and their subtrees are not examined.
		if (analyzed == null || analyzed instanceof ElementGroup)
			return;
		PdfPageNode child;
		//check each child of parent and position and delete accordingly
		for (int i = 0; i < analyzed.children.size(); i++) {
			child = (PdfPageNode) analyzed.getChild(i);
			if (!(child instanceof ElementGroup)) {
				checkContainer(child);
				// Steps the index back so the child that shifted into slot i is not skipped.
				if (!markFound)
					analyzed.removeChild(i--);
				// Resets the shared static flag before the next child.
				markFound = false;
			}
		}
		// Second pass, over the surviving children only.
		for (int i = 0; i < analyzed.children.size(); i++) {
			pruneChildren((PdfPageNode) analyzed.getChild(i));
		}
	}

	//determine whether or not the current node or any of its descendant
	//nodes is a element group
	protected static void checkContainer(PdfPageNode node) {
		if (node == null)
			return;
		// Overwritten at each visited node. The loop stops at the first visible group, so on
		// return the flag is true only if this subtree holds one.
		markFound = (node instanceof ElementGroup && !node.hidden);
		int count = (node.children == null)? 0 : node.children.size();
		for (int i = 0; i < count && !markFound; i++) {
			checkContainer(node.getChild(i));
		}
	}

	protected void writeTree(PdfPageNode node) throws IOException {
		// A hidden node suppresses its whole subtree.
		if (node.hidden)
			return;
		node.write(owner);
		int count = (node.children == null)? 0 : node.getChildren().size();
		for (int j = 0; j < count; j++) {
			writeTree(node.getChild(j));
		}
	}
	//counts the visible element groups under this root node;
	//a visible element group counts as one
	protected static int count(PdfPageNode node) {
		// A visible group counts as 1 without counting its descendants. A hidden group passes on
		// the count of the groups beneath it.
		if (node == null)
			return 0;
		int counter = 0;
		int count = (node.children == null)? 0 : node.getChildren().size();
		for (int i = 0; i < count; i++) {
			counter += count(node.getChild(i));
		}
		if (node instanceof ElementGroup && !node.hidden)
			return 1;
		return counter;
	}

	//***************************************
	//get the element group at the designated index
	//***************************************
	protected synchronized ElementGroup getMarkAt(int index) {
		// An index of 0 or less means the first group. If there are fewer groups, markNode keeps
		// whatever an earlier search left.
		this.markIndex = (index > 0)? index : 1;
		findMark(head);
		return markNode;	
	}

	private synchronized void findMark(PdfPageNode subtree) {
		if (subtree == null)
			return;
		int numLeaves = 0;
		//each visible element group counts down the index;
		//the group that brings it to zero is the one looked for
		if (subtree instanceof ElementGroup && !subtree.hidden) {
			// The walk goes on after a hit, but markIndex is then negative, so nothing later
			// matches.
			markIndex--;
			if (0 == markIndex) {
				markNode = (ElementGroup) subtree;
			}
		}
		if (subtree.children != null)
			numLeaves = subtree.getChildren().size();
		for (int i = 0; i < numLeaves; i++) {
			findMark(subtree.getChild(i));
		}
	}

	void insert(int position, PdfPageNode child) {
		PdfPageNode node;
		// Positions are 1-based. Position 0 and positions past count+1 are ignored.
		if (position == 0 || position > this.childCount + 1)
			return;
		// Position count+1 means append. The search then finds the last group, for example
		// markIndex 3 when there are 3 visible groups, and the child is added to that group's parent.
		this.markIndex = (position != this.childCount + 1)? position : count(head);
		this.markNode = null;
		findMark(head);
		if (markNode == null)
			return;
		node = markNode.getParent();
		int numChildren = node.children.size();
		//find its child position under its parent
		int elementPos = 0;
		// If markNode is not found, elementPos ends at numChildren.
		for(elementPos = 0; elementPos < numChildren; elementPos++) {
			if(node.getChild(elementPos) == markNode)
				break;
		}
		//append if position is after the last child
		if (position == this.childCount + 1) 
			node.addChild(child);
		else
			node.insertChild(elementPos, child);
		this.childCount++;
	}
	void delete(int position) {
		this.childCount--;
	}

	public int getCount() {
		return childCount;
	}	
}
