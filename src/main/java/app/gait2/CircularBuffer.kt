/*
 * Stores values in a list used as a ring. Head marks the slot last written, and skipped counts
 * slots that are logically removed but still occupied, so size is capacity minus skipped. The
 * OverflowPolicy installs a strategy that maps logical indexes to slots: oldest first for
 * DROP_FIRST_ADD_LAST and newest first for ADD_FIRST_DROP_LAST. Removal only raises skipped, and a
 * later add reuses the slot after head.
 */
package app.gait2

/**
 * Circular buffer
 */
class CircularBuffer {
    private val elements: MutableList<Any?>
    /**
     * Index of the most recently written slot; -1 means nothing has been written yet, so the first
     * add inserts at 0.
     */
    private var head = -1
    var capacity: Int = 0
        private set
    private var skipped: Int = 0
    private lateinit var circularListStrategy: CircularListStrategy

    constructor(type: OverflowPolicy) {
        this.elements = mutableListOf()
        initStrategy(type)
    }

    /**
     * Starts full: the slots hold initializer(0) to initializer(initialCapacity-1), and head is
     * the last slot. Under DROP_FIRST_ADD_LAST, index 0 reads initializer(0).
     */
    constructor(policy: OverflowPolicy, initialCapacity: Int, initializer: (Int) -> Any?) {
        val newElements = ArrayList<Any?>(initialCapacity)
        for (i in 0 until initialCapacity) {
            newElements.add(initializer(i))
        }
        this.elements = newElements
        this.head = initialCapacity - 1
        this.capacity = initialCapacity
        this.initStrategy(policy)
    }

    enum class OverflowPolicy {
        DROP_FIRST_ADD_LAST,
        ADD_FIRST_DROP_LAST,
    }

    /**
     * With no skipped slots the list grows: the element is inserted after head, later slots shift
     * right, and capacity rises by one. Otherwise the slot after head is overwritten, which
     * reclaims one skipped slot.
     */
    fun add(element: Any?) {
        if (this.skipped == 0) {
            this.elements.add(++this.head, element)
            ++this.capacity
        } else {
            this.head = (this.head + 1) % this.capacity
            this.elements[this.head] = element
            --this.skipped
        }
    }

    private fun initStrategy(policy: CircularBuffer.OverflowPolicy) {
        when (policy) {
            CircularBuffer.OverflowPolicy.DROP_FIRST_ADD_LAST -> this.circularListStrategy = object : CircularListStrategy {
                override fun remove(): Any? {
                    val removed = this@CircularBuffer.getFirst()
                    this@CircularBuffer.skipped = if (this@CircularBuffer.skipped < this@CircularBuffer.capacity) this@CircularBuffer.skipped + 1 else this@CircularBuffer.capacity
                    return removed
                }

                override fun get(index: Int): Any? {
                    if (index >= this@CircularBuffer.size()) {
                        throw IndexOutOfBoundsException("Index $index out of bounds for length ${this@CircularBuffer.size()}")
                    }
                    // The oldest live element sits just past head and the skipped slots; with
                    // capacity 4, head 3 and skipped 1, index 0 reads slot (3+1+0+1)%4 = 1.
                    return this@CircularBuffer.elements[(this@CircularBuffer.head + this@CircularBuffer.skipped + index + 1) % this@CircularBuffer.capacity]
                }
            }
            CircularBuffer.OverflowPolicy.ADD_FIRST_DROP_LAST -> this.circularListStrategy = object : CircularListStrategy {
                override fun remove(): Any? {
                    val removed = this@CircularBuffer.getLast()
                    this@CircularBuffer.skipped = if (this@CircularBuffer.skipped < this@CircularBuffer.capacity) this@CircularBuffer.skipped + 1 else this@CircularBuffer.capacity
                    return removed
                }

                override fun get(index: Int): Any? {
                    if (index >= this@CircularBuffer.size()) {
                        throw IndexOutOfBoundsException("Index $index out of bounds for length ${this@CircularBuffer.size()}")
                    }
                    // Counts backwards from head, so index 0 is the newest element; adding
                    // capacity keeps the operand non-negative before the modulo.
                    return this@CircularBuffer.elements[(this@CircularBuffer.head - index + this@CircularBuffer.capacity) % this@CircularBuffer.capacity]
                }
            }
        }
    }

    fun removeFirst(): Any? {
        return this.circularListStrategy.remove()
    }

    fun skip(size: Int) {
        this.skipped = if (this.skipped + size < this.capacity) this.skipped + size else this.capacity
    }

    fun getFirst(): Any? {
        return this.getAt(0)
    }

    fun getAt(index: Int): Any? {
        return this.circularListStrategy.get(index)
    }

    fun getLast(): Any? {
        return this.getAt(this.size() - 1)
    }

    fun size(): Int {
        return this.capacity - this.skipped
    }
}
