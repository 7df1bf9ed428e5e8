package com.velsavia.expression;

/**
 * An expression with a single operand.
 */
abstract class UnaryNode implements Expression {

  /**
   * The operand expression object.
   */
  protected Expression operand;

  /**
   * Package-private constructor
   */
  UnaryNode(Expression operand) {
      // The operand is stored by reference through setOperand, without any copy or null check.
      this.setOperand(operand);
  } // UnaryNode()

  void setOperand(Expression operand) {
      this.operand = operand;
  } // setOperand()

  Expression getOperand() {
      return this.operand;
  } // getOperand()

} // class UnaryNode
