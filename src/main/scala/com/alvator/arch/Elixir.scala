package com.alvator.arch

import com.typesafe.config.Config

import scala.collection.mutable
import scala.reflect.ClassTag

trait SystemConfig {
  def config: Config
}

class CustomSysConfig(val config: Config) extends SystemConfig

/**
 * The registry of shared instances, looked up by type. A class registered for an interface is
 * built on the first get, its constructor arguments taken from the registry by their types.
 */
object Elixir {
  private val instances = mutable.Map[Class[_], Any]()
  private val classes = mutable.Map[Class[_], Class[_]]()

  def registerInstance[T](instance: T)(implicit tag: ClassTag[T]): Unit = synchronized {
    instances(tag.runtimeClass) = instance
  }

  /**
   * Replaces what was registered for I before, so the next get builds a new C.
   */
  def register[I, C <: I](implicit i: ClassTag[I], c: ClassTag[C]): Unit = synchronized {
    instances.remove(i.runtimeClass)
    classes(i.runtimeClass) = c.runtimeClass
  }

  def get[T](implicit tag: ClassTag[T]): T = lookup(tag.runtimeClass).asInstanceOf[T]

  private def lookup(cls: Class[_]): Any = synchronized {
    instances.getOrElse(cls, {
      val impl = classes.getOrElse(cls, throw new NoSuchElementException(s"Nothing registered for ${cls.getName}"))
      val constructor = impl.getConstructors.head
      val instance = constructor.newInstance(constructor.getParameterTypes.map(lookup(_).asInstanceOf[AnyRef]): _*)
      instances(cls) = instance
      instance
    })
  }
}
